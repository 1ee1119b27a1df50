/*
 * Fills a WebFragment's url and pageName from its argument bundle under the keys "url" and "name",
 * keeping each field's current value when its key is absent.
 */
package com.telraren.dramax.web

import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter

class `WebFragment$$ARouter$$Autowired`: ISyringe {
    private var serializationService: SerializationService? = null
    override fun inject(target: Any) {
        serializationService = ARouter.getInstance().navigation(SerializationService::class.java)
        val substitute = target as WebFragment
        // requireArguments throws if the fragment was given no bundle, so this injector needs one
        // to be set.
        substitute.url = substitute.requireArguments().getString("url", substitute.url)
        substitute.pageName = substitute.requireArguments().getString("name", substitute.pageName)
    }
}

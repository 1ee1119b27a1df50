package com.telraren.dramax.web

import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter

class `WebFragment$$ARouter$$Autowired`: ISyringe {
    private var serializationService: SerializationService? = null
    override fun inject(target: Any) {
        serializationService = ARouter.f().j(SerializationService::class.java) as SerializationService
        val substitute = target as WebFragment
        // Keys "url" and "name". When a key is absent, the field's current value is kept.
        substitute.url = substitute.l().getString("url", substitute.url)
        substitute.pageName = substitute.l().getString("name", substitute.pageName)
    }
}

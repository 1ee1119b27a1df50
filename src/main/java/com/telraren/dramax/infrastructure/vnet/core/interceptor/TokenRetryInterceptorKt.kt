package com.telraren.dramax.infrastructure.vnet.core.interceptor

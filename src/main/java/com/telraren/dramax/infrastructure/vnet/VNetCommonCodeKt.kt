package com.telraren.dramax.infrastructure.vnet

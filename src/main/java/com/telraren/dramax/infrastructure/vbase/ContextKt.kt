package com.telraren.dramax.infrastructure.vbase

package com.telraren.dramax.utils

/*
 * Wraps the reply's extra object; Gson fills any only from a JSON key named any.
 */
package com.brilaro.myrai_apppartner.retrofit

data class Extra(
	val any: Any? = null
)

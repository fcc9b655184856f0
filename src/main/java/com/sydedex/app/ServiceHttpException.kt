/*
 * Carries an HTTP status code alongside an IllegalStateException message.
 */
package com.sydedex.app

class ServiceHttpException(val status:Int,message:String) : IllegalStateException(message)

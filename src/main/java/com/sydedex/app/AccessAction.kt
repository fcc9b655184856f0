/*
 * The three outcomes accessAction can choose for a permission.
 */
package com.sydedex.app

enum class AccessAction {
    None,
    Request,
    Settings,
}

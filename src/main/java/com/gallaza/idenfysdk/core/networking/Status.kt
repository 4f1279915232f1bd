/*
 * The loading states of a Resource; Resource's factories make only SUCCESS and LOADING.
 */
package com.gallaza.idenfysdk.core.networking

enum class Status {
    SUCCESS,
    ERROR,
    LOADING
}

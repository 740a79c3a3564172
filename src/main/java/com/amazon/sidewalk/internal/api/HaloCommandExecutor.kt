/*
 * The callback that receives the halo commands (hex strings) a failed response carries.
 */
package com.amazon.sidewalk.internal.api

typealias HaloCommandExecutor = suspend (List<String>) -> Unit

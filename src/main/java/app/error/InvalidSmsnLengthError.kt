/*
 * ProvisioningError that carries the smsn string, exposed for callers to inspect.
 */
package app.error

class InvalidSmsnLengthError(val smsn: String) : ProvisioningError()

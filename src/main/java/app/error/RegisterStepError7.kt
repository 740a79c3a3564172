/*
 * RegisterFlowError with code 7; the block runs once while the object is constructed.
 */
package app.error

class RegisterStepError7(
    block: () -> Throwable
) : RegisterFlowError(7, block())

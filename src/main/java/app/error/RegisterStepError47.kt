/*
 * Fixes the RegisterFlowError code at 47; the block runs exactly once inside the constructor.
 */
package app.error

class RegisterStepError47(
    block: () -> Throwable
) : RegisterFlowError(47, block())

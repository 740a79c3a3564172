package com.amazon.sidewalk

/** Specifies the network environment to be used by the Sidewalk SDK */
public enum class NetworkEnvironment {
    /**
     * Represents the production network environment.
     */
    Prod,
}

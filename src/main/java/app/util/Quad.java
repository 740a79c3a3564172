/*
 * Immutable holder of four values, three strings and one of any type, read through typed getters
 * and destructured in Kotlin through component1 to component4.
 */
package app.util;

public final class Quad {
    public final String first;
    public final Object second;
    public final String third;
    public final String fourth;

    public Quad(String first, Object second, String third, String fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    
    public final String getFirst() {
        return first;
    }

    public final Object getSecond() {
        return second;
    }

    public final String getThird() {
        return third;
    }

    public final String getFourth() {
        return fourth;
    }

    public final String component1() {
        return first;
    }

    public final Object component2() {
        return second;
    }

    public final String component3() {
        return third;
    }

    public final String component4() {
        return fourth;
    }

    @Override
    public final String toString() {
        // For example, ("a", 1, "b", null) prints as (a, 1, b, null), because null parts print as
        // the word null.
        return "(" + (Object) first + ", " + second + ", " + (Object) third + ", " + (Object) fourth + ")";
    }
}

/*
 * Pair key compared by reference identity of both parts rather than equals, so two distinct but
 * equal objects give different keys.
 */
package network.minutes.hardline.hlp;

public final class IdentityKey {
    private final Object a;
    private final Object b;

    public IdentityKey(Object a, Object b) {
        this.a = a;
        this.b = b;
    }

    public final Object getA() {
        return this.a;
    }

    public final Object getB() {
        return this.b;
    }

    /**
     * Position matters in both hash and equality, so (x, y) and (y, x) are different keys.
     */
    public int hashCode() {
        return (System.identityHashCode(this.a) * 31) + System.identityHashCode(this.b);
    }

    public boolean equals(Object other) {
        if (!(other instanceof IdentityKey)) {
            return false;
        }
        IdentityKey that = (IdentityKey) other;
        return that.a == this.a && that.b == this.b;
    }
}

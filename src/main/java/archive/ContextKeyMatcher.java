/*
 * Treats two ShellContext objects as matching when their keys are equal; any other object throws a
 * ClassCastException at the cast.
 */
package archive;

final class ContextKeyMatcher implements ObjectMatcher {
    public final boolean matches(Object lhs, Object rhs) {
        ShellContext lhsc = (ShellContext) lhs;
        ShellContext rhsc = (ShellContext) rhs;
        if (!lhsc.getKey().equals(rhsc.getKey())) return false;
        return true;
    }
}

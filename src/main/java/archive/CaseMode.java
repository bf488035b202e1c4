/*
 * Case setting type; both constructors keep no state, so the given name string is not stored.
 */
package archive;

public class CaseMode {
    public CaseMode(String caseMode) {
    }

    public CaseMode() {
    }
}

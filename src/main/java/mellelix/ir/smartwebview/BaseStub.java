/*
 * Declares an empty abstract base type with no fields or methods.
 */
package mellelix.ir.smartwebview;

public abstract class BaseStub {
}

/*
 * Creates one instance of itself from its static initializer when the class is first initialized.
 */
package archive;

public final class Bootstrap
{

  static
  {
    new Bootstrap();
  }
}

/*
 * A Comparable that casts its argument to ComparableStub and ranks every pair equal.
 */
package app.ui;

final class ComparableStub implements Comparable<Object>
{

  @Override
  public final int compareTo(Object o)
  {
    ComparableStub other = (ComparableStub) o;
    return 0;
  }

}

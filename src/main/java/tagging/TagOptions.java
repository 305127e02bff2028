/*
 * An empty public class with no fields or methods of its own, only the default constructor.
 */
package tagging;

public class TagOptions {
}

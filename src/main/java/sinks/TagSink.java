/*
 * An empty public class with no fields or methods of its own, only the default constructor.
 */
package sinks;

public class TagSink {
}

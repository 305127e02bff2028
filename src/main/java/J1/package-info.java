/**
 * Library internals under short names. The empty final classes are ML Kit log-message types and
 * the classes holding their one instance in {@code a} are those messages' encoders: EncodingConfig
 * only names them when it registers each message type with its encoder.
 */
package J1;

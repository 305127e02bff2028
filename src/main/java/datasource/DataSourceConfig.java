/*
 * An empty configuration type; DataSourceFactory keeps one beside its Context.
 */
package datasource;

public class DataSourceConfig {
}

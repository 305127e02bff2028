package app.transform;

/** The URL transform an ArchiveRedirectDataSource is built with; the data source does not call it. */
public final class UrlTransform {
}

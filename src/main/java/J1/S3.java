package J1; public final class S3 {}

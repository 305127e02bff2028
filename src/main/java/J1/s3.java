package J1; public final class s3 {}

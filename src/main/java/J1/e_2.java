package J1;

/** The field-annotation type the FailingSerializer encoders tag their fields with (a class literal only). */
public final class e_2 {
}

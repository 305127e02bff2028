package json;

import java.util.Map;

/** firebase-encoders-json's JsonDataEncoderBuilder encoder: the registered encoders and options. */
public class EncoderConfig {
    public Map objectEncoders;
    public Map valueEncoders;
    public Object fallbackEncoder;
    public boolean ignoreNullValues;
}

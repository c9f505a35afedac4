/*
 * Wraps an InputStream as an OkHttp body. contentType and contentLength report the given type and
 * the stream's available() count, and writeTo copies the stream into the sink.
 */
package za.co.melsania.genesissystems.control;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * OkHttp request body that streams its content from an InputStream.
 */
public class RequestBodyUtil {
    public static RequestBody create(final MediaType mediaType, final InputStream inputStream) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                try {
                    return inputStream.available();
                } catch (IOException e) {
                    // -1 tells OkHttp that the length is unknown.
                    return -1;
                }
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Closing the source also closes the stream, so the body can be written only once.
                try (Source source = Okio.source(inputStream)) {
                    sink.writeAll(source);
                }
            }
        };
    }
}

// Stand-in for the Gmail API client: "sends" by decoding the raw message and writing it as an RFC 822 file to <files dir>/outbox/<timestamp>.eml; no Gmail servers.
package com.google.api.services.gmail;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.model.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Gmail {
    private final Context context;

    private Gmail(Context context) {
        this.context = context;
    }

    public Users users() {
        return new Users();
    }

    public class Users {
        public Messages messages() {
            return new Messages();
        }

        public class Messages {
            public Send send(String userId, Message content) {
                return new Send(content);
            }

            public class Send {
                private final Message content;

                Send(Message content) {
                    this.content = content;
                }

                public Message execute() throws IOException {
                    if (context == null || content.getRaw() == null) {
                        throw new IOException("No outbox or no message to send");
                    }
                    File outbox = new File(context.getFilesDir(), "outbox");
                    if (!outbox.isDirectory() && !outbox.mkdirs()) {
                        throw new IOException("Cannot create " + outbox);
                    }
                    try (OutputStream out = new FileOutputStream(new File(outbox, System.currentTimeMillis() + ".eml"))) {
                        out.write(Base64.decodeBase64(content.getRaw()));
                    }
                    // Returns the same message it was given; the Gmail API instead returns the
                    // sent message as stored, with its id and thread id set.
                    return content;
                }
            }
        }
    }

    // The outbox belongs to the Context of the GoogleAccountCredential passed in.
    public static class Builder {
        private final Context context;

        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
            // Any other initializer leaves the context null, so execute then fails, whereas the
            // real builder works with any initializer.
            context = initializer instanceof GoogleAccountCredential
                    ? ((GoogleAccountCredential) initializer).getContext() : null;
        }

        public Builder setApplicationName(String applicationName) {
            return this;
        }

        public Gmail build() {
            return new Gmail(context);
        }
    }
}

package com.braririx.droidviewer.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * An HTTP response handler that writes the body of a successful response to a file.
 * Responses with a status code of 300 or above are reported as failures.
 */
public abstract class FileDownloadHandler extends com.a.a.a.c
{
    private final String filePath;

    public FileDownloadHandler(String filePath)
    {
        this.filePath = filePath;
    }
	
	@Override
    protected final void a(HttpUriRequest request, HttpResponse response, URI uri)
    {
        StatusLine status = response.getStatusLine();
        // Any status of 300 or above goes to a as an HttpResponseException carrying its code and
        // reason, and no file is written.
        if (status.getStatusCode() >= 300)
        {
            a(request, new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), null);
        }
        else
        {
            try
            {
                HttpEntity entity = response.getEntity();
                // An existing file is overwritten. The file is opened before the body is read, so
                // a failed copy can leave it partly written.
                // Wrapped entities are streamed from getContent with a 128 × 1024 = 131072
                // argument; others write themselves with writeTo. Both streams are closed even
                // when the copy fails.
                try (FileOutputStream outputStream = new FileOutputStream(filePath, false))
                {
                    if (entity instanceof HttpEntityWrapper)
                    {
                        try (InputStream inputStream = entity.getContent())
                        {
                            SystemUtils.copyStream(inputStream, outputStream, 128 * 1024);
                        }
                    }
                    else
                    {
                        entity.writeTo(outputStream);
                    }
                }
                // Called only after the file is closed.
                b(request, status, response.getAllHeaders(), filePath, uri);
            }
            catch (IOException e)
            {
            	// An IOException from opening, copying or closing is reported instead of b.
            	a(request, e, null);
            }
        }
    }
}

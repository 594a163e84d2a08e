package it.ixdevex.downloader;

import it.ixdevex.downloader.util.InputStreamListenerInterface;
import it.ixdevex.timcloud.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.AbstractContentBody;

/**
 * A streaming content body for sending a file over HTTP, notifying a listener of the bytes written.
 */
class InputStreamBodyNotifier extends AbstractContentBody {
    /**
     * May be null. Every call on it sits inside its own try.
     */
    private final InputStreamListenerInterface listener;
    private static final String LOG_TAG = "FileUploader"; 

    private final File file;

    /**
     * Creates a new InputStreamBodyNotifier.
     * @param file The file to stream.
     * @param mimeType The mime type of the file.
     * @param listener The listener notified of the bytes written.
     */
    public InputStreamBodyNotifier(final File file, final String mimeType, InputStreamListenerInterface listener) {
        super(mimeType);

        if(file == null) {
        	throw new IllegalArgumentException("File may not be null");
        }
        this.file = file;
        this.listener = listener;

    }

    /**
     * Creates a new InputStreamBodyNotifier. The mime type of the file is "application/octet-stream".
     * @param file The file to stream.
     * @param listener The listener notified of the bytes written.
     */
    public InputStreamBodyNotifier(final File file, InputStreamListenerInterface listener) {
        this(file, "application/octet-stream",listener);
    }

    /**
     * Each call opens a new stream, which the caller must close.
     */
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    /** 
     * {@inheritDoc}
     */
    public void writeTo(final OutputStream out) throws IOException {
    	long startedTime = System.currentTimeMillis();
    	Utils.log(LOG_TAG, "writeTo - started");
        if(out == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        // Opened before the try so that finally closes exactly this stream. A missing file throws
        // FileNotFoundException to the caller.
        InputStream in = new FileInputStream(this.file);
        long messageCount = 0;
        try {
            byte[] tmp = new byte[CacheManagerConfiguration.INPUTSTREAM_BUFFER_SIZE];
            int l;
            while ((l = in.read(tmp)) != -1) {
                out.write(tmp, 0, l);
                messageCount += l;
                try{ //potrebbe non esserci una implementazione esterna del benchmark
                	// Reports the running total, not the chunk size. With a 1024-byte buffer, a
                	// 2500-byte file reports 1024, 2048, 2500, or more steps when reads return
                	// less.
                	listener.wroteBytes(messageCount); 
                }catch(Exception e){
                	
                }
            }
            long stopTime = System.currentTimeMillis();
            
            float elapsedTime = ((float)(stopTime - startedTime) / 1000); 
            Utils.log(LOG_TAG, "End trnsferring data - elapsedTime: " + elapsedTime + " sec");
            out.flush();
            stopTime = System.currentTimeMillis();
            elapsedTime = ((float)(stopTime - startedTime) / 1000 ); 
            Utils.log(LOG_TAG, "End trnsferring data after flush - elapsedTime: " + elapsedTime + " sec");
        } catch (Exception e)
        {
        	long stopTime = System.currentTimeMillis();
        	float elapsedTime = ((float)(stopTime - startedTime) / 1000 );
        	Utils.logError(LOG_TAG, "Exception during transfer data: " + elapsedTime + " sec. Sent " + messageCount + " byte to server", e);
        	if (e instanceof RuntimeException) throw (RuntimeException) e;
        	throw (IOException) e;
        }
        catch (Error e)
        {
        	long stopTime = System.currentTimeMillis();
        	float elapsedTime = ((float)(stopTime - startedTime) / 1000 );
        	Utils.logError(LOG_TAG, "Error during transfer data: " + elapsedTime + " sec. Sent " + messageCount + " byte to server", e);
        	throw e;
        }
        finally {
            in.close();
        }
    }

    /** 
     * {@inheritDoc}
     */
    public String getTransferEncoding() {
        // "binary" means the file bytes are sent unchanged.
        return "binary";
    }

    /** 
     * {@inheritDoc}
     */
    public String getCharset() {
        return null;
    }

    /** 
     * Gets the length of the file.
     * @return The content length.
     */
    public long getContentLength() {
        // Read from the file on every call, not fixed at construction.
        return this.file.length();
    }

    /** 
     * Returns the name of the file.
     * @return The file name.
     */
    public String getFilename() {
        return this.file.getName();
    }

    /**
     * @return The File for this body.
     */
    public File getFile() {
    	return this.file;
    }

}

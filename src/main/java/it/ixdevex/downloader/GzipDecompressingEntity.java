package it.ixdevex.downloader;

import org.apache.http.HttpEntity;

/**
 * Wraps a gzip-encoded response entity so that readers get the decompressed bytes (httpclient's
 * own entity).
 */
class GzipDecompressingEntity extends org.apache.http.client.entity.GzipDecompressingEntity {

	public GzipDecompressingEntity(HttpEntity entity) {
		super(entity);
	}
}

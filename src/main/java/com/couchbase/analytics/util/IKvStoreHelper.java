/*
 * Declares operations on a key-value store: listing, creating, flushing, dropping and inspecting
 * buckets, and writing or deleting documents within them. Every method declares IOException and
 * URISyntaxException. Creating, flushing and dropping also declare InterruptedException, so
 * callers must handle a wait being interrupted.
 */
package com.couchbase.analytics.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.List;

@SuppressWarnings({"java:S1192"})
public interface IKvStoreHelper {

    // The kind of bucket that createBucket is asked to make.
    enum BucketType {
        COUCHBASE,
        MEMCACHED,
    }
    List<String> getBuckets() throws IOException, URISyntaxException;

    /**
     * creates a bucket
     *
     * @param bucketName bucket name
     * @param sBucketName string identifying the bucket
     * @param flushEnabled true if flush is enabled, otherwise false
     */
    void createBucket(String bucketName, String sBucketName, int ramQuotaMb, int numReplicas, boolean flushEnabled,
            BucketType bType) throws IOException, InterruptedException, URISyntaxException;

    void flushBucket(String bucketName, String password) throws IOException, InterruptedException, URISyntaxException;

    // Takes the content as a ByteBuffer, while upsertStringDocument below takes text; both take
    // the same content type and expiry arguments.
    void upsertBinaryDocument(String bucketName, String docId, ByteBuffer content, String contentType,
            long expirySeconds) throws IOException, URISyntaxException;

    void upsertStringDocument(String bucketName, String docId, String content, String contentType,
            long expirySeconds) throws IOException, URISyntaxException;

    // Takes an array, so several documents in one bucket can be removed in a single call.
    void delete(String bucketName, String[] docId) throws IOException, URISyntaxException;

    void dropBucketIfExists(String bucketName) throws IOException, InterruptedException, URISyntaxException;

    // Writes the bucket listing to the given stream instead of returning it.
    void printBuckets(PrintStream out) throws IOException, URISyntaxException;

    JsonNode getBucketConfiguration(String bucketName) throws IOException, URISyntaxException;

    int getWriteQueueSize(String bucketName) throws IOException, URISyntaxException;

    int getBucketItemCount(String bucketName) throws IOException, URISyntaxException;
}

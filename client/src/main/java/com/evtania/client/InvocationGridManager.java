package com.evtania.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evtania.client.caching.GridConnectionImpl;
import com.evtania.client.caching.InvokeResponse;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.ReadPolicyBuilder;
import com.evtania.client.caching.RequestStatus;
import com.evtania.client.caching.util.AppNameFactory;
import com.evtania.client.messaging.IgDeploymentType;
import com.evtania.client.messaging.InvocationGridDeploymentHelper;
import com.evtania.client.messaging.InvocationGridMetadata;
import com.evtania.client.messaging.MessagingException;
import com.evtania.client.messaging.messages.IgObj;
import com.evtania.client.messaging.messages.PutObjectReply;
import com.evtania.client.messaging.messages.PutObjectRequest;
import com.evtania.client.messaging.messages.ReadObjectReply;
import com.evtania.client.messaging.messages.ReadObjectRequest;
import com.evtania.client.messaging.messages.RemoveObjectReply;
import com.evtania.client.messaging.messages.RemoveObjectRequest;
import com.evtania.client.messaging.messages.SossObjKey;
import com.evtania.client.util.BitConverter;
import com.evtania.client.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.javatuples.Pair;

/**
 * Used to manage an instance of an InvocationGrid (IG).
 * This class has static methods to start and shutdown IGs.
 */
public class InvocationGridManager {

    /**
     * This single static logger is shared by every start and shutdown call.
     */
    private static final Logger LOGGER = LogManager.getLogger(InvocationGridManager.class.getName());

    /**
     * Reserved startup key used to determine when IG is active.
     */
    private static final String WAIT_FOR_IG_READY = "__Invocation Grid Ready__";
    /**
     * Time to wait before retrying startup key.
     */
    private static final long WAIT_FOR_IG_READY_MS = 2000;
    /**
     * Number of times to try startup key before timing out.
     */
    private static final int MAX_RETRIES = 10;

    /**
     * Starts a pre-installed Invocation Grid in the service using the provided parameters.
     *
     * @param connection A valid connection to the object store.
     * @param igName A string value that identifies this particular invocation grid.  The grid's id is the hash of this string.
     * @param executableName The fully qualified path to the java executable.
     * @param workingDirectory The fully qualified path to the parent of the java executable.
     * @param javaEntryPoint The main entry point of the java application.
     * @throws InvocationGridException if an error occurs.
     */
    public static void startPreInstalledInvocationGrid(GridConnection connection,
                                                       String igName,
                                                       String executableName,
                                                       String workingDirectory,
                                                       String javaEntryPoint) throws InvocationGridException {

        // With null javaFlags the entry point becomes just "-classpath * " plus javaEntryPoint. A
        // null startupParam is written as JSON null.
        InvocationGridManager.startPreInstalledInvocationGrid(connection, igName, executableName, workingDirectory,
                javaEntryPoint, null, null);
    }

    /**
     * Starts a pre-installed Invocation Grid in the service using the provided parameters.
     *
     * @param connection        A valid connection to the object store.
     * @param igName            A string value that identifies this particular invocation grid.
     *                          The grid's id is the hash of this string.
     * @param executableName    The fully qualified path to the java executable.
     * @param workingDirectory  The fully qualified path to the parent of the java executable.
     * @param javaEntryPoint    The main entry point of the java application.
     * @param startupParam      Parameters for the startup hook if it takes a byte[] of custom parameters.
     * @throws InvocationGridException if an error occurs.
     */
    public static void startPreInstalledInvocationGrid(GridConnection connection,
                                                       String igName,
                                                       String executableName,
                                                       String workingDirectory,
                                                       String javaEntryPoint,
                                                       byte[] startupParam) throws InvocationGridException {

        // Delegates with javaFlags null, so no extra java flags are prepended.
        startPreInstalledInvocationGrid(connection, igName, executableName, workingDirectory,
                javaEntryPoint, null, startupParam);
    }

    /**
     * Starts a pre-installed Invocation Grid in the service using the provided parameters.
     *
     * @param connection        A valid connection to the object store.
     * @param igName            A string value that identifies this particular invocation grid.
     *                          The grid's id is the hash of this string.
     * @param executableName    The fully qualified path to the java executable.
     * @param workingDirectory  The fully qualified path to the parent of the java executable.
     * @param javaEntryPoint    The main entry point of the java application.
     * @param javaFlags         Flags that will be called with java, such as -Xms
     * @param startupParam      Parameters for the startup hook if it takes a byte[] of custom parameters.
     * @throws InvocationGridException if an error occurs.
     */
    public static void startPreInstalledInvocationGrid(GridConnection connection,
                                                       String igName,
                                                       String executableName,
                                                       String workingDirectory,
                                                       String javaEntryPoint,
                                                       String javaFlags,
                                                       byte[] startupParam) throws InvocationGridException {

        //  Generate the IG id from the application name.
        // The mask treats the 32-bit hash as unsigned. For example, a hash of -1 becomes
        // 4294967295, and non-negative hashes are unchanged. shutdownInvocationGrid(connection,
        // igName) finds this grid only if AppNameFactory.gridNameToId yields this same id.
        long igId = BitConverter.hashStringOneInt(igName) & 0x00000000FFFFFFFFL;
        int igDeploymentType = IgDeploymentType.PreInstalled.getValue();

        IgObj obj = new IgObj(igName, igId, 0);

        String concatenatedEntryPoint;
        // An empty string counts the same as null. For example, flags "-Xms512m" with entry
        // "app.Main" give "-Xms512m -classpath * app.Main".
        if ((javaFlags != null) && (!javaFlags.isEmpty())) {
            concatenatedEntryPoint = javaFlags + " -classpath * " + javaEntryPoint;
        } else {
            concatenatedEntryPoint = "-classpath * " + javaEntryPoint;
        }

        // For a pre-installed grid, workingDirectory goes in the slot that the zip path fills with
        // the Base-64 code location.
        InvocationGridMetadata metadata = new InvocationGridMetadata(
                igName, igId, executableName, concatenatedEntryPoint, igDeploymentType, workingDirectory, startupParam);

        // shutdownInvocationGrid parses this JSON with the same Gson setup. Null fields are
        // written explicitly, and byte arrays become Base-64 strings.
        Gson gson = new GsonBuilder().serializeNulls().registerTypeHierarchyAdapter(byte[].class, new StringUtils.GsonByteArrayToBase64TypeAdapter()).create();

        String igmAsJson = gson.toJson(metadata);

        // serialized object obj  has a fixed size, IgObj.size();
        byte[] serializedIgObj = obj.serialize();
        // shutdownInvocationGrid decodes these bytes as UTF-8, so the two charsets must match.
        byte[] serializedIgm = igmAsJson.getBytes(StandardCharsets.UTF_8);

        // this will contain the igObj followed by the json metadata
        // The layout is the IgObj bytes followed by the JSON. If IgObj serializes to N bytes, the
        // JSON starts at offset N, which is where shutdown splits it. Only byte arrays are put, so
        // the byte order does not change the content.
        byte[] payload = ByteBuffer.allocate(serializedIgm.length + serializedIgObj.length).order(ByteOrder.nativeOrder())
                .put(serializedIgObj)
                .put(serializedIgm)
                .array();

        // This is true whenever the most recent attempt did not succeed; it decides whether a
        // failure triggers cleanup.
        boolean cleanup = false;

        // Create a request for the IgObj and the metadata.
        PutObjectRequest putIgRequest = InvocationGridDeploymentHelper.createPutIgObjectRequest(igId, payload);

        int retries;

        // Any other GridConnection subclass sends nothing and returns without error.
        if (connection instanceof GridConnectionImpl) {
            GridConnectionImpl impl = (GridConnectionImpl) connection;

            retries = 0;

            try {
                // Create the metadata object.
                while (retries < MAX_RETRIES) {
                    // A non-success status is retried at once, with no delay, up to MAX_RETRIES
                    // times. A MessagingException skips the remaining attempts.
                    PutObjectReply reply = impl.submitRequestSync(putIgRequest);
                    if (reply.getRequestStatus() == RequestStatus.ObjectAdded ||
                            reply.getRequestStatus() == RequestStatus.ObjectUpdated) {
                        cleanup = false;
                        break;
                    }
                    cleanup = true;
                    retries++;
                }

                if (cleanup) {
                    // shutdownInvocationGrid removes whatever IG object is stored under this id.
                    // If none is found, it only logs a warning.
                    InvocationGridManager.shutdownInvocationGrid(connection, igName);
                    throw new InvocationGridException("Could not launch pre-installed IG. Unable to create metadata.");
                }
            } catch (MessagingException e) {
                InvocationGridManager.shutdownInvocationGrid(connection, igName);
                throw new InvocationGridException("Could not launch IG (2).", e);
            }

            // service the startup policy. Just invoke all events until true is returned.
            retries = 0;
            // Each attempt sleeps WAIT_FOR_IG_READY_MS first, so giving up takes at least 10 ×
            // 2000 ms = 20 s, plus the time spent in invokes.
            while (retries < MAX_RETRIES) {
                try {
                    // An interrupt during the wait ends startup and removes what was published.
                    Thread.sleep(WAIT_FOR_IG_READY_MS);
                } catch (InterruptedException e) {
                    InvocationGridManager.shutdownInvocationGrid(connection, igName);
                    throw new InvocationGridException("IG not ready for event handling; cleaning up.", e);
                }

                // WAIT_FOR_IG_READY is a reserved key used only to poll readiness; it is invoked
                // with no parameter and a 10-second timeout.
                InvokeResponse response = impl.invokeOnce(WAIT_FOR_IG_READY, igName, null, Duration.ofSeconds(10));
                if (response.getRequestStatus() != RequestStatus.InvokeComplete) {
                    retries++;
                    cleanup = true;
                    continue;
                }
                //  The IG is ready once every host reports it as ready.
                byte[] rawResult = response.getResultObject();
                if (null != rawResult) {
                    // ByteBuffer.wrap defaults to big-endian, so the first 4 bytes are read
                    // big-endian. A result shorter than 4 bytes throws BufferUnderflowException,
                    // which is not caught here.
                    int numReadyCount = ByteBuffer.wrap(rawResult).getInt();
                    // Only an exact match counts as ready. A lower count, or a higher one, uses up
                    // a retry.
                    if (numReadyCount == impl.getNumHosts()) {
                        cleanup = false;
                        break;
                    }
                } else {
                    cleanup = true;
                    retries++;
                    continue;
                }

                // This is reached when the count did not match; the attempt counts as a failure.
                cleanup = true;
                retries++;
            }

            // After the loop, cleanup is true only when all MAX_RETRIES attempts failed.
            if (cleanup) {
                InvocationGridManager.shutdownInvocationGrid(connection, igName);
                throw new InvocationGridException("Could not load invocation grid.");
            }

            LOGGER.info("InvocationGrid " + igName + "(" + igId + ") loaded. Ready for invocations.");
        }
    }

    /**
     * Deploys an Invocation Grid in the service using the provided parameters.
     *
     * @param connection A valid connection to the object store.
     * @param igName A string value that identifies this particular invocation grid.  The grid's id is the hash of this string.
     * @param executableName The fully qualified executable name (e.g.: /usr/java, java...)
     * @param zipFile The zip file that contains a startup hook and any necessary dependency objects (e.g.; jars).
     * @param javaEntryPoint The entry point of the java application
     * @throws InvocationGridException if an error occurs.
     */
    public static void deployInvocationGridThroughZip(GridConnection connection,
                                                      String igName,
                                                      String executableName,
                                                      File zipFile,
                                                      String javaEntryPoint) throws InvocationGridException {
        // Delegates with javaFlags and startupParam both null.
        InvocationGridManager.deployInvocationGridThroughZip(connection, igName, executableName,
                zipFile, javaEntryPoint, null, null);
    }

    /**
     * Deploys an Invocation Grid in the service using the provided parameters.
     *
     * @param connection A valid connection to the object store.
     * @param igName A string value that identifies this particular invocation grid. The grid's id is the hash of this string.
     * @param executableName The fully qualified executable name (e.g.: /usr/java, java...)
     * @param zipFile The zip file that contains a startup hook and any necessary dependency objects (e.g.; jars).
     * @param javaEntryPoint The entry point of the java application
     * @param startupParam Parameters for the startup hook if it takes a byte[] of custom parameters.
     * @throws InvocationGridException if an error occurs.
     */
    public static void deployInvocationGridThroughZip(GridConnection connection,
                                                      String igName,
                                                      String executableName,
                                                      File zipFile,
                                                      String javaEntryPoint,
                                                      byte[] startupParam) throws InvocationGridException {

        // Delegates with javaFlags null.
        InvocationGridManager.deployInvocationGridThroughZip(connection, igName, executableName,
                zipFile, javaEntryPoint, null, startupParam);
    }

    /**
     * Deploys an Invocation Grid in the service using the provided parameters.
     *
     * @param connection A valid connection to the object store.
     * @param igName A string value that identifies this particular invocation grid.  The grid's id is the hash of this string.
     * @param executableName The fully qualified executable name (e.g.: /usr/java, java...)
     * @param zipFile The zip file that contains a startup hook and any necessary dependency objects (e.g.; jars).
     * @param javaEntryPoint The entry point of the java application
     * @param javaFlags Flags that will be called with java, such as -Xms
     * @param startupParam Parameters for the startup hook if it takes a byte[] of custom parameters.
     * @throws InvocationGridException if an error occurs.
     */
    public static void deployInvocationGridThroughZip(GridConnection connection,
                                                      String igName,
                                                      String executableName,
                                                      File zipFile,
                                                      String javaEntryPoint,
                                                      String javaFlags,
                                                      byte[] startupParam) throws InvocationGridException {

        //  Generate the IG id from the application name.
        // This uses the same unsigned masking as the pre-installed path, so both deployment types
        // derive the same id from a given name.
        long igId = BitConverter.hashStringOneInt(igName) & 0x00000000FFFFFFFFL;
        int igDeploymentType = IgDeploymentType.ZipArchiveInService.getValue();

        //  The location of the dependency object to be retrieved by SOSS.
        //  Generate the location and read in the contents of the dependency object.
        //  The location is always a string using the Base-64 encoding of the serialized SossObjKey.
        Pair<PutObjectRequest, String> putObjectRequestObjectKeyPair;
        try {
            // The pair holds the dependency put request in getValue0() and the Base-64 code
            // location in getValue1(). The zip file is read here, even if the connection later
            // turns out not to be a GridConnectionImpl.
            putObjectRequestObjectKeyPair = InvocationGridDeploymentHelper.createPutIgDependencyRequest(igId, zipFile);
        } catch (IOException e) {
            throw new InvocationGridException("Could not create dependency object for InvocationGrid startup.", e);
        } catch (NoSuchAlgorithmException e) {
            throw new InvocationGridException("Could not create dependency object for InvocationGrid startup.", e);
        }
        // This string is stored in the metadata; shutdownInvocationGrid Base-64-decodes it to
        // rebuild the key of the dependency object.
        String codeLocation = putObjectRequestObjectKeyPair.getValue1();

        IgObj obj = new IgObj(igName, igId, 0);

        String concatenatedEntryPoint;
        if ((javaFlags != null) && (!javaFlags.isEmpty())) {
            concatenatedEntryPoint = javaFlags + " -classpath * " + javaEntryPoint;
        } else {
            concatenatedEntryPoint = "-classpath * " + javaEntryPoint;
        }

        InvocationGridMetadata metadata = new InvocationGridMetadata(
                igName, igId, executableName, concatenatedEntryPoint, igDeploymentType, codeLocation, startupParam);

        Gson gson = new GsonBuilder().serializeNulls().registerTypeHierarchyAdapter(byte[].class, new StringUtils.GsonByteArrayToBase64TypeAdapter()).create();

        String igmAsJson = gson.toJson(metadata);

        // serialized object obj  has a fixed size, IgObj.size();
        byte[] serializedIgObj = obj.serialize();
        byte[] serializedIgm = igmAsJson.getBytes(StandardCharsets.UTF_8);

        // this will contain the igObj followed by the json metadata
        byte[] payload = ByteBuffer.allocate(serializedIgm.length + serializedIgObj.length).order(ByteOrder.nativeOrder())
                .put(serializedIgObj)
                .put(serializedIgm)
                .array();

        // Create a request for the IgObj and the metadata.
        PutObjectRequest putIgRequest = InvocationGridDeploymentHelper.createPutIgObjectRequest(igId, payload);

        int retries;

        // Other GridConnection subclasses publish nothing and return without error.
        if (connection instanceof GridConnectionImpl) {
            boolean cleanup = false;

            // The main implementation details are handled in GridConnectionImpl
            GridConnectionImpl impl = (GridConnectionImpl) connection;

            // Publish the dependency object and the metadata.
            retries = 0;

            try {
                // First create the dependency object.
                while (retries < MAX_RETRIES) {
                    // The dependency object goes in before the metadata that names it through
                    // codeLocation.
                    PutObjectReply reply = impl.submitRequestSync(putObjectRequestObjectKeyPair.getValue0());
                    if (reply.getRequestStatus() == RequestStatus.ObjectAdded ||
                            reply.getRequestStatus() == RequestStatus.ObjectUpdated) {
                        cleanup = false;
                        break;
                    }
                    cleanup = true;
                    retries++;
                }

                // Cleanup the started pieces.
                if (cleanup) {
                    // At this stage only an IG object already stored under this id, if any, can be
                    // removed.
                    InvocationGridManager.shutdownInvocationGrid(connection, igName);
                    throw new InvocationGridException("Could not launch zip IG. Unable to create metadata. (1)");
                }
            } catch (MessagingException e) {
                InvocationGridManager.shutdownInvocationGrid(connection, igName);
                throw new InvocationGridException("Could not launch IG (1).", e);
            }

            // Create the metadata object.
            retries = 0;

            try {
                while (retries < MAX_RETRIES) {
                    // The retry rules match the dependency put: no delay, and a MessagingException
                    // stops at once.
                    PutObjectReply reply = impl.submitRequestSync(putIgRequest);
                    if (reply.getRequestStatus() == RequestStatus.ObjectAdded ||
                            reply.getRequestStatus() == RequestStatus.ObjectUpdated) {
                        cleanup = false;
                        break;
                    }
                    cleanup = true;
                    retries++;
                }

                if (cleanup) {
                    // No metadata names the stored dependency object, so shutdown cannot find it;
                    // it is removed here.
                    impl.submitRequestSync(new RemoveObjectRequest(putObjectRequestObjectKeyPair.getValue0().getKey(), false));
                    InvocationGridManager.shutdownInvocationGrid(connection, igName);
                    throw new InvocationGridException("Could not launch zip IG. Unable to create metadata. (2)");
                }
            } catch (MessagingException e) {
                try {
                    impl.submitRequestSync(new RemoveObjectRequest(putObjectRequestObjectKeyPair.getValue0().getKey(), false));
                } catch (MessagingException removeFailure) {
                    e.addSuppressed(removeFailure);
                }
                InvocationGridManager.shutdownInvocationGrid(connection, igName);
                throw new InvocationGridException("Could not launch IG (2).", e);
            }

            // service the startup policy. Just invoke all events until true is returned.
            retries = 0;
            while (retries < MAX_RETRIES) {
                try {
                    Thread.sleep(WAIT_FOR_IG_READY_MS);
                } catch (InterruptedException e) {
                    InvocationGridManager.shutdownInvocationGrid(connection, igName);
                    throw new InvocationGridException("IG not ready for event handling; cleaning up.", e);
                }

                InvokeResponse response = impl.invokeOnce(WAIT_FOR_IG_READY, igName, null, Duration.ofSeconds(10));
                if (response.getRequestStatus() != RequestStatus.InvokeComplete) {
                    // The status is logged at trace level only; the loop keeps retrying until
                    // MAX_RETRIES.
                    LOGGER.trace("Startup invoke incomplete " + response.getRequestStatus());
                    retries++;
                    cleanup = true;
                    continue;
                }
                //  The IG is ready once every host reports it as ready.
                byte[] rawResult = response.getResultObject();
                if (null != rawResult) {
                    int numReadyCount = ByteBuffer.wrap(rawResult).getInt();
                    if (numReadyCount == impl.getNumHosts()) {
                        cleanup = false;
                        break;
                    }
                } else {
                    cleanup = true;
                    retries++;
                    continue;
                }

                cleanup = true;
                retries++;
            }

            if (cleanup) {
                InvocationGridManager.shutdownInvocationGrid(connection, igName);
                throw new InvocationGridException("Could not load invocation grid.");
            }

            LOGGER.info("InvocationGrid " + igName + "(" + igId + ") loaded. Ready for invocations.");
        }
    }

    /**
     * Shutdown the Invocation Grid and cleanup.
     *
     * @param connection A valid connection to the object store.
     * @param name The name used of the invocation grid used to start it.
     */
    public static void shutdownInvocationGrid(GridConnection connection, String name) throws InvocationGridException {
        // The id must match the one derived at startup, or the stored IG object is not found.
        long igId = AppNameFactory.gridNameToId(name);
        InvocationGridManager.shutdownInvocationGrid(connection, igId);
    }

    /**
     * Shutdown the Invocation Grid and cleanup.
     *
     * @param connection A valid connection to the object store.
     * @param igId The id of the invocation grid.
     */
    public static void shutdownInvocationGrid(GridConnection connection, long igId) throws InvocationGridException {
        ObjectKey igKey = InvocationGridDeploymentHelper.createIgObjectKey(igId);

        // The read fetches the IgObj header together with the JSON metadata; the zip dependency
        // key is recoverable only from that metadata.
        ReadObjectRequest request = new ReadObjectRequest(igKey, null, null, false, false, false, ReadPolicyBuilder.defaultPolicy());

        if (connection instanceof GridConnectionImpl) {
            GridConnectionImpl impl = (GridConnectionImpl) connection;

            try {
                // Read the IgObj and metadata.
                ReadObjectReply reply = impl.submitRequestSync(request);
                // A missing grid only logs a warning and does not throw. The startup failure paths
                // rely on this when nothing was stored yet.
                if (reply.getRequestStatus() == RequestStatus.ObjectRetrieved) {
                    byte[] serialIgAndMetadata = reply.value();

                    // Only the fixed-size IgObj header is taken from the front of the value;
                    // obj.size() marks where the JSON begins.
                    IgObj obj = IgObj.deserialize(serialIgAndMetadata);

                    Gson gson = new GsonBuilder().serializeNulls().registerTypeHierarchyAdapter(byte[].class, new StringUtils.GsonByteArrayToBase64TypeAdapter()).create();

                    // The JSON length is the total minus the header. For example, 300 bytes with a
                    // 40-byte IgObj leave 260 bytes, copied from offset 40.
                    byte[] serializedIgMetadata = ByteBuffer.allocate(serialIgAndMetadata.length - obj.size()).order(ByteOrder.nativeOrder()).array();
                    System.arraycopy(serialIgAndMetadata, obj.size(), serializedIgMetadata, 0, serializedIgMetadata.length);

                    // This must use the same Gson settings and charset that were used when the
                    // metadata was written.
                    InvocationGridMetadata metadata = gson.fromJson(new String(serializedIgMetadata, StandardCharsets.UTF_8), InvocationGridMetadata.class);

                    // Only zip deployments have a dependency object. For pre-installed grids,
                    // codeLocation holds the working directory and is not decoded.
                    if (metadata.getIgDeploymentType() == IgDeploymentType.ZipArchiveInService) {

                        // The decoded bytes are the serialized SossObjKey and are read in native
                        // byte order.
                        ByteBuffer keyBuf = ByteBuffer.wrap(Base64.getDecoder().decode(metadata.getCodeLocation())).order(ByteOrder.nativeOrder());
                        SossObjKey sossObjKey = new SossObjKey();
                        sossObjKey.deserialize(keyBuf);
                        ObjectKey key = new ObjectKey(sossObjKey);

                        RemoveObjectRequest zipRemove = new RemoveObjectRequest(key, false);
                        RemoveObjectReply zipRemoveReply = impl.submitRequestSync(zipRemove);
                        // Any other status only skips the trace; removal of the IG object goes
                        // ahead anyway.
                        if (zipRemoveReply.getRequestStatus() == RequestStatus.ObjectRemoved) {
                            LOGGER.trace("Dependency object removed.");
                        }
                    }

                    // The IG object is removed last, because the dependency key can be recovered
                    // only from its metadata.
                    RemoveObjectRequest removeIgRequest = new RemoveObjectRequest(igKey, false);
                    RemoveObjectReply removeIgReply = impl.submitRequestSync(removeIgRequest);
                    if (removeIgReply.getRequestStatus() == RequestStatus.ObjectRemoved) {
                        LOGGER.trace("Cleanup complete.");
                    }
                    LOGGER.info("InvocationGrid " + igId + "unloaded.");
                } else {
                    LOGGER.warn("InvocationGrid " + igId + "not loaded; ignoring.");
                }
            } catch (MessagingException e) {
                // Failures from the read or either removal surface here, wrapped with the original
                // cause.
                throw new InvocationGridException("Could not shutdown invocation grid, messaging exception occured", e);
            }
        }
    }
}

/*
 * Holds invocation-grid settings read from or written to JSON by Gson, with @SerializedName
 * mapping each JSON key to a field. The deployment type is stored as its integer code and turned
 * into IgDeploymentType only when read.
 */
package com.evtania.client.messaging;

import com.google.gson.annotations.SerializedName;

public class InvocationGridMetadata {

    @SerializedName(value = "name") private final String _name;
    @SerializedName(value = "id") private final long _id;
    @SerializedName(value = "exectuableName") private final String _exeName;
    @SerializedName(value = "arguments") private final String _arguments;
    @SerializedName(value = "igDeploymentType") private final int _IgDeploymentType;
    @SerializedName(value = "codeLocation") private final String _codeLocation;
    @SerializedName(value = "startupParam") private final byte[] _startupParam;

    /**
     * No-arg constructor for Gson. The null and -1 defaults stay in place for any key missing from
     * the JSON, and a missing igDeploymentType later makes getIgDeploymentType throw.
     */
    private InvocationGridMetadata() {
        _name = null;
        _id = -1;
        _exeName = null;
        _arguments = null;
        _IgDeploymentType = -1;
        _codeLocation = null;
        _startupParam = null;
    }

    public InvocationGridMetadata(String name,
                                  long id,
                                  String exeName,
                                  String arguments,
                                  int igDeploymentType,
                                  String codeLocation,
                                  byte[] startupParam) {
        _name = name;
        _id = id;
        _exeName = exeName;
        _arguments = arguments;
        _IgDeploymentType = igDeploymentType;
        _codeLocation = codeLocation;
        // The startup array is stored as passed, and getStartupParam returns that same reference.
        _startupParam = startupParam;
    }

    public String getName() {
        return _name;
    }

    public long getId() {
        return _id;
    }

    public String getExeName() {
        return _exeName;
    }

    public String getArguments() {
        return _arguments;
    }

    /**
     * Converts on each call through IgDeploymentType.fromValue, which throws
     * IllegalArgumentException for codes outside 0 to 3.
     */
    public IgDeploymentType getIgDeploymentType() {
        return IgDeploymentType.fromValue(_IgDeploymentType);
    }

    public String getCodeLocation() {
        return _codeLocation;
    }

    public byte[] getStartupParam() {
        return _startupParam;
    }
}

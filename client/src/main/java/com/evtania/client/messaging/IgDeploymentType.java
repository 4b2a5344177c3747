/*
 * Maps invocation-grid deployment kinds to the integer codes 0 to 3 used in serialized metadata,
 * and back.
 */
package com.evtania.client.messaging;

public enum IgDeploymentType {

    LocalDevIg(0),
    ZipArchiveInService(1),
    PreInstalled(2),
    Attach(3);

    private final int _value;

    IgDeploymentType(int value) {
        _value = value;
    }

    public int getValue() { return _value; }

    /**
     * Reverse of getValue; any code outside 0 to 3, including the -1 default in
     * InvocationGridMetadata, throws IllegalArgumentException.
     */
    public static IgDeploymentType fromValue(int value){
        switch (value){
            case 0:
                return LocalDevIg;
            case 1:
                return ZipArchiveInService;
            case 2:
                return PreInstalled;
            case 3:
                return Attach;
            default:
                throw new IllegalArgumentException("Unknown IgDeploymentType: " + value);
        }
    }
}

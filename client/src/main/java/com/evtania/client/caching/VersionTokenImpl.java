/*
 * Version token where zero means no value: a version of 0, or no argument, leaves _hasValue false.
 */
package com.evtania.client.caching;

public class VersionTokenImpl extends VersionToken {
  public VersionTokenImpl(int version)
  {
    _version = version;
    _hasValue = version == 0 ? false : true;
  }

  public VersionTokenImpl() {
    this._hasValue = false;
    this._version = 0;
  }
}

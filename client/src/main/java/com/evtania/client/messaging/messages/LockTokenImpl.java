/*
 * Lock token built from a lock ticket, where a ticket of 0, or the no-argument form, means the
 * token holds no value.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.LockToken;

class LockTokenImpl extends LockToken
{
  public LockTokenImpl(int lockTicket)
  {
    _value = lockTicket;
    _hasValue = !(_value == 0);
  }

  public LockTokenImpl()
  {
    _value = 0;
    _hasValue = false;
  }
}

package com.dortano.e;

import com.b.a.fk;

/**
 * An instance is held in DeviceChatType.internalValueMap. This class declares no members.
 */
final class EisTypeConverter implements fk<DeviceChatType> {
}

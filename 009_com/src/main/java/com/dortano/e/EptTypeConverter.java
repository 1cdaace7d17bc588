package com.dortano.e;

import com.b.a.fk;

/**
 * An instance is held in PlatformType.internalValueMap. This class declares no members.
 */
final class EptTypeConverter implements fk<PlatformType> {
}

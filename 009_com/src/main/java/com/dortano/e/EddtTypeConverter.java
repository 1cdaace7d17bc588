package com.dortano.e;

import com.b.a.fk;

/**
 * An instance is held in ServiceType.internalValueMap. This class declares no members.
 */
final class EddtTypeConverter implements fk<ServiceType> {
}

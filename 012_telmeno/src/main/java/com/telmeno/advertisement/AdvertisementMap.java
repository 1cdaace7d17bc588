package com.telmeno.advertisement;

import java.util.HashMap;

/**
 * The fields of one advertisement by AD type; a type present twice keeps its last field.
 */
public class AdvertisementMap extends HashMap<Integer, AdvertisementData> {
}

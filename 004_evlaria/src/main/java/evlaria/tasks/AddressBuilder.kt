/*
 * Holds the address fields of a builder. Any caller can read the properties, but only the fluent
 * methods or a subclass can set them, and each method returns this so that calls chain.
 */
package evlaria.tasks

/**
 * The address part of a builder: each setter keeps its value and returns the builder.
 */
abstract class AddressBuilder {
    var address: String? = null
        protected set
    var secondLineAddress: String? = null
        protected set
    var lat: Double? = null
        protected set
    var lng: Double? = null
        protected set
    var city: String? = null
        protected set
    var street: String? = null
        protected set
    var houseNumber: String? = null
        protected set
    var zipCode: String? = null
        protected set

    /**
     * The methods are open and return AddressBuilder, so a subclass can override them with its own
     * type as the return type and keep chained calls typed.
     */
    open fun address(address: String?): AddressBuilder = apply { this.address = address }

    open fun secondLineAddress(secondLineAddress: String?): AddressBuilder = apply { this.secondLineAddress = secondLineAddress }

    open fun lat(lat: Double?): AddressBuilder = apply { this.lat = lat }

    open fun lng(lng: Double?): AddressBuilder = apply { this.lng = lng }

    /**
     * city, street and houseNumber accept only non-null text, although the stored properties are
     * nullable and start as null.
     */
    open fun city(city: String): AddressBuilder = apply { this.city = city }

    open fun street(street: String): AddressBuilder = apply { this.street = street }

    open fun houseNumber(houseNumber: String): AddressBuilder = apply { this.houseNumber = houseNumber }

    open fun zipCode(zipCode: String?): AddressBuilder = apply { this.zipCode = zipCode }
}

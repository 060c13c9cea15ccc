/*
 * Describes one directory listing: a headline, optional details and image, a type code, and
 * optional employee, property and vendor records. The companion holds the type codes and one
 * comma-separated field-name list for each kind.
 */
package com.evvonia.nativeandroid.models

data class Directory(
        val headline: String,
        val details: String?,
        val image_url: String?,
        var type: Int = 0,
        var employee: User? = null,
        var property: Property? = null,
        var vendor: Vendor? = null) {

        /**
         * Compares all seven constructor properties, and the nested employee, property and vendor
         * records through their own equals.
         */
        override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Directory) return false

                if (headline != other.headline) return false
                if (details != other.details) return false
                if (image_url != other.image_url) return false
                if (type != other.type) return false
                if (employee != other.employee) return false
                if (property != other.property) return false
                if (vendor != other.vendor) return false

                return true
        }

        /**
         * Combines the same seven properties with a 31 multiplier, with null ones contributing 0;
         * type is added as its raw code.
         */
        override fun hashCode(): Int {
                var result = headline.hashCode()
                result = 31 * result + (details?.hashCode() ?: 0)
                result = 31 * result + (image_url?.hashCode() ?: 0)
                result = 31 * result + type
                result = 31 * result + (employee?.hashCode() ?: 0)
                result = 31 * result + (property?.hashCode() ?: 0)
                result = 31 * result + (vendor?.hashCode() ?: 0)
                return result
        }

        companion object {
                const val TYPE_EMPLOYEE = 0
                const val TYPE_PROPERTY = 1
                const val TYPE_VENDOR = 2

                /**
                 * Each filter lists field names separated by commas with no spaces, one list per
                 * type.
                 */
                const val EMPLOYEE_FILTER = "id,first_name,last_name,suffix,bio,profile_img,email,phone,department_id,jobtitle_id,DOB,employment_start,user_properties,user_country_id"
                const val PROPERTY_FILTER = "id,name,street,city,zip,latlng,phone,fax,tollfree,email,website,description,profile_img,state_abbrev,brand_icon,brand_name,property_country_id"
                const val VENDOR_FILTER = "id,name,street,city,state,zip,phone,fax,tollfree,email,website,description,profile_img,short_details,contact,department_id,property_country_id"
        }
}

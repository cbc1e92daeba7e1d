// Stands in for the relocated commons-codec (org.apache2.commons.codec): hands on to commons-codec.
package org.apache2.commons.codec.binary

typealias Base64 = org.apache.commons.codec.binary.Base64

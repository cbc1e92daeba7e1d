// Stands in for the relocated commons-codec (org.apache2.commons.codec): hands on to commons-codec.
package org.apache2.commons.codec.binary

typealias Hex = org.apache.commons.codec.binary.Hex

// Stands in for the relocated commons-codec (org.apache2.commons.codec): hands on to commons-codec.
package org.apache2.commons.codec

typealias DecoderException = org.apache.commons.codec.DecoderException

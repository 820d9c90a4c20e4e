/*
 * Holds the header fields of one section, each in its own byte or short and set and read
 * independently. Nothing here packs fields into bits or checks ranges. Building or parsing the
 * byte layout, including masking each value to its width, is left to the caller.
 */
package com.quanenix.loader.struct.ssu;


public class DSMCCSectionHead {
    /**
     * Signed byte: an id such as DDB_TABLE_ID (0x3c) fits as is, but any id above 0x7F reads back
     * negative.
     */
    private byte table_id;
    private byte section_syntax_indicator1;
    private byte private_indicator1;
    /**
     * reserved2 and reserved_2 are two distinct fields, and each keeps only what its own setter
     * stored.
     */
    private byte reserved2;
    /**
     * Stored as a full signed short. Nothing limits it to fewer bits, so any high bits a caller
     * passes in are kept.
     */
    private short section_length12;
    private short table_id_extension;
    private byte reserved_2;
    private byte version_number5;
    private byte current_next_indicator1;
    /**
     * section_number and last_section_number are signed bytes, so values from 128 to 255 read back
     * negative; compare them with & 0xFF when looping from one to the other.
     */
    private byte section_number;
    private byte last_section_number;

    public byte getTable_id() {
        return table_id;
    }

    public void setTable_id(byte table_id) {
        this.table_id = table_id;
    }

    public byte getSection_syntax_indicator1() {
        return section_syntax_indicator1;
    }

    public void setSection_syntax_indicator1(byte section_syntax_indicator1) {
        this.section_syntax_indicator1 = section_syntax_indicator1;
    }

    public byte getPrivate_indicator1() {
        return private_indicator1;
    }

    public void setPrivate_indicator1(byte private_indicator1) {
        this.private_indicator1 = private_indicator1;
    }

    public byte getReserved2() {
        return reserved2;
    }

    public void setReserved2(byte reserved2) {
        this.reserved2 = reserved2;
    }

    public short getSection_length12() {
        return section_length12;
    }

    public void setSection_length12(short section_length12) {
        this.section_length12 = section_length12;
    }

    public short getTable_id_extension() {
        return table_id_extension;
    }

    public void setTable_id_extension(short table_id_extension) {
        this.table_id_extension = table_id_extension;
    }

    public byte getReserved_2() {
        return reserved_2;
    }

    public void setReserved_2(byte reserved_2) {
        this.reserved_2 = reserved_2;
    }

    public byte getVersion_number5() {
        return version_number5;
    }

    public void setVersion_number5(byte version_number5) {
        this.version_number5 = version_number5;
    }

    public byte getCurrent_next_indicator1() {
        return current_next_indicator1;
    }

    public void setCurrent_next_indicator1(byte current_next_indicator1) {
        this.current_next_indicator1 = current_next_indicator1;
    }

    public byte getSection_number() {
        return section_number;
    }

    public void setSection_number(byte section_number) {
        this.section_number = section_number;
    }

    public byte getLast_section_number() {
        return last_section_number;
    }

    public void setLast_section_number(byte last_section_number) {
        this.last_section_number = last_section_number;
    }

}

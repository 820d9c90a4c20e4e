package com.quanenix.loader.struct.ssu;

/**
 * GroupInfoIndication of a DSI message: the number of groups and their descriptions, whose slots
 * the caller fills.
 */
public class GroupInfoIndication {
	private short numberOfGroup;
	private GroupDescription[] groupDescription = new GroupDescription[SsuConstants.GROUP_DESCRIPTION_NUMBER];

	public short getNumberOfGroup() {
		return numberOfGroup;
	}

	public void setNumberOfGroup(short numberOfGroup) {
		this.numberOfGroup = numberOfGroup;
	}

	public GroupDescription[] getGroupDescription() {
		return groupDescription;
	}
}

CREATE DATABASE IF NOT EXISTS wg;
CREATE TABLE IF NOT EXISTS wg.interplay (
	NXN_Display_Name TEXT NULL,
	Comments TEXT NULL,
	SMOT TEXT NULL,
	SIMT TEXT NULL,
	InUse TEXT NULL,
	com_avid_workgroup_ResolutionList_ TEXT NULL,
	com_avid_workgroup_Property_Category TEXT NULL,
	com_avid_workgroup_Property_System_TapeID TEXT NULL,
	com_avid_workgroup_Property_System_Tape TEXT NULL,
	com_avid_workgroup_Property_User__OMM_MOB_COMPLETE TEXT NULL,
	com_avid_workgroup_Property_User_Animal TEXT NULL,
	com_avid_workgroup_Property_User_NXN_Display_Name TEXT NULL,
	com_avid_workgroup_Property_User_UNC_Path TEXT NULL
);

package sytavio.auxs;

import java.util.Enumeration;
import java.util.Hashtable;

import sytavio.enums.ActionType;

/**
 * Maps a "id first second" code string to an ActionType; the table is built lazily on first
 * lookup.
 */
public class SequenceMap {
  private static Hashtable sequenceMap;

  public static ActionType mapSequence(String sequence) {
    // init is not synchronized, so two threads calling first at the same time may both build the
    // table.
    init();
    // Returns null for an unknown sequence; the key must match exactly, with single spaces.
    return (ActionType)sequenceMap.get(sequence);
  }

  private static void mapThis(String sequence, ActionType actionType) {
    // Hashtable.put replaces, so when a sequence is mapped twice the later call wins.
    sequenceMap.put(sequence, actionType);
  }

  private static void init() {
    // Builds the table only once; later calls return at once.
    if (sequenceMap != null) return;
    sequenceMap = new Hashtable();

    //$$group 1 - tooth eruption

    mapThis("900 1 0", ActionType.MISSING);
    mapThis("900 2 0", ActionType.EXISTS_PERMANENT);
    mapThis("900 3 0", ActionType.EXISTS_PRIMARY);
    mapThis("900 5 0", ActionType.ERUPTING_PRIMARY);
    // "900 2 0" and "900 4 0" both give EXISTS_PERMANENT.
    mapThis("900 4 0", ActionType.EXISTS_PERMANENT);
    mapThis("900 7 0", ActionType.IMPACTED);
    mapThis("900 10 0", ActionType.ABRASION);
    mapThis("900 8 0", ActionType.ROOT_TIP);
    mapThis("900 9 0", ActionType.ROOT_RESECTION);
    // Same key as the line above, so "900 9 0" yields MESIAL_DRIFT and ROOT_RESECTION is never
    // returned.
    mapThis("900 9 0", ActionType.MESIAL_DRIFT);


    //$$group 2 - caries

    mapThis("600 1 0", ActionType.CARIES);
    mapThis("600 2 0", ActionType.CARIES_INCIPIENT_1);
    mapThis("600 3 0", ActionType.CARIES_INCIPIENT_2);
    mapThis("600 7 0", ActionType.CARIES_SICCA);
    mapThis("600 4 0", ActionType.RECURRING);
    // "0 0 0" is a key like any other; a lookup of that string yields ROOT_CARIES.
    mapThis("0 0 0", ActionType.ROOT_CARIES);

    //$$group 3 - filling

    mapThis("200 4 1", ActionType.FILLING_TEMPORARY);
    mapThis("200 3 1", ActionType.FILLING_COMPOSITE);
    mapThis("200 2 1", ActionType.FILLING_GLASIONOMER);
    mapThis("200 1 1", ActionType.FILLING_AMALGAM);
    mapThis("200 5 1", ActionType.FILLING_INLAY);
    mapThis("200 6 1", ActionType.FILLING_CERAMIC_INLAY);
    mapThis("200 7 1", ActionType.FILLING_ONLAY);
    // Same key as FILLING_COMPOSITE; "200 3 1" yields FILLING_PREVENTIVE_RESIN.
    mapThis("200 3 1", ActionType.FILLING_PREVENTIVE_RESIN);

    //$$group 4 - Crowns

    mapThis("500 0 1", ActionType.CROWN_METAL_CERAMIC);
    mapThis("500 0 5", ActionType.CROWN_RESIN_BONDED);
    mapThis("500 0 2", ActionType.CROWN_FULL_CAST);
    mapThis("500 0 3", ActionType.CROWN_CERAMIC);
    mapThis("500 0 7", ActionType.CROWN_TELESCOPIC);
    mapThis("500 0 8", ActionType.CROWN_QUARTER);
    mapThis("500 0 6", ActionType.CROWN_VENEER);
    mapThis("500 0 4", ActionType.CROWN_TEMPORARY);
    // Same key as CROWN_TEMPORARY; "500 0 4" yields CROWN_PREFABRICATED_METAL.
    mapThis("500 0 4", ActionType.CROWN_PREFABRICATED_METAL);

    //$$group 5 - Dentures
/*
        Nam	Id	1st	2nd	3rd
        Dentures	510	Partial	1	0
        			Over denture	2	0
        			Full denture	3	0
*/

    mapThis("510 1 0", ActionType.DENTURE_PARTIAL);
    mapThis("510 2 0", ActionType.DENTURE_OVERDENTURE);
    mapThis("510 3 0", ActionType.DENTURE_FULL);

    //$$group 6 - Fissure sealing
/*
    (NAME	ID	   1st	2nd	3rd)
    Fissure sealing	210	0	0	0
 */

    mapThis("210 0 0", ActionType.FISSURE_SEALING);

    //Defect/Overhang	600	Defect	5	0	0
    //Defect/Overhang	600	Overhang	6	0

    mapThis("600 5 0", ActionType.DEFECT);
    // The 600 group shares the id with caries; the first number (5, 6) tells them apart.
    mapThis("600 6 0", ActionType.OVERHANG);

    //Nam	ID	1st	2nd	3rd
    //Text note	910	0	0	0
    //$$group 999 - Text note

    mapThis("910 0 0", ActionType.TEXTUAL_NOTE);

    //Sensitivity          110	Sensitivity	2	0
    //			Sensitivity	1	0
    //			Sensitivity	3	0
    // group 7 - Sensitivity

    mapThis("110 2 0", ActionType.SENSITIVITY_PLUS);
    mapThis("110 1 0", ActionType.SENSITIVITY_MINUS);
    mapThis("110 3 0", ActionType.SENSITIVITY_HYPER);

    //$$group 8 - Pulpitis

    mapThis("110 4 0", ActionType.PULPITIS);

    //Periodontal	120	Apical per. - acute	2	0
    //			Apical per. - chronic	1	0
    //group 9 - Periodontal

    mapThis("120 2 0", ActionType.PERIODONTITIS_ACUTE);
    mapThis("120 1 0", ActionType.PERIODONTITIS_CHRONIC);

    //Root filling  100 Root  filling -  full  1 0 0
    //Root filling  100 Root  filling -  half   2 0 0
    //Root filling  100 Root  filling -  temporary 4 0 0
    //group 10 - Root canal

    mapThis("100 1 0", ActionType.ROOT_FILLING_FULL);
    mapThis("100 2 0", ActionType.ROOT_FILLING_HALF);
    mapThis("100 4 0", ActionType.ROOT_FILLING_TEMPORARY);

    //Post and core	140	0	0	0	140 0 0 0
    //Root filling  100 Root  filling -  over apex   3 0 0
    //group 11 - Post and Core

    mapThis("140 0 0", ActionType.POST_AND_CORE);
    // Kept under group 11 though it uses root filling id 100; the key alone decides the mapping.
    mapThis("100 3 0", ActionType.ROOT_FILLING_OVER_APEX);

    //Retention pins
    //Nam	ID	1st	2nd	3rd
    //Retention pins	150	0	0	0
    //group 16 - Retention pins

    mapThis("150 0 0", ActionType.RETENTION_PINS);

    //Crown/converntional/metal ceramic	500	1	1
    //Crown/converntional/full cast	500	1	2
    //Crown/converntional/ceramic	500	1	3
    //Crown/converntional/resin bonded	500	1	5
    //Crown/converntional/telescopic	500	1	7
    //group 17 - Conventional Abutments

    mapThis("500 1 1", ActionType.ABUTMENT_METAL_CERAMIC_CONVENTIONAL);
    mapThis("500 1 2", ActionType.ABUTMENT_FULL_CAST_CONVENTIONAL);
    mapThis("500 1 3", ActionType.ABUTMENT_CERAMIC_CONVENTIONAL);
    mapThis("500 1 5", ActionType.ABUTMENT_RESIN_BONDED_CONVENTIONAL);
    mapThis("500 1 7", ActionType.ABUTMENT_TELESCOPIC_CONVENTIONAL);

    //Crown/adhesive/resin bonded	500	2	5

    mapThis("500 2 5", ActionType.ABUTMENT_RESIN_BONDED);

    //Pontic/metal ceramic	500	3	1
    //Pontic/full cast	500	3	2
    //Pontic/ceramic	500	3	3
    //Pontic/telescopic	500	3	4
    //Pontic/resin bonded	500	3	5

    mapThis("500 3 1", ActionType.PONTIC_METAL_CERAMIC);
    mapThis("500 3 2", ActionType.PONTIC_FULL_CAST);
    mapThis("500 3 3", ActionType.PONTIC_CERAMIC);
    // The "500 3 4" pontic listed in the comments above has no mapping, so it looks up as null.
    mapThis("500 3 5", ActionType.PONTIC_RESIN_BONDED);

    //nam	id	1	2	3
    //Root filling edit	100	edit	101	0	0
    //Root filling edit	100	delete	101	0	0
    //group 18 - Root filling edit

    mapThis("101 0 0", ActionType.ROOT_FILLING_REMOVE);

    //name id 1 2 3
    //Apical per - chronic edit 120	edit	10	0	0
    //Apical per - chronic edit 120	delete	10	0	0
    //group 19 - Apical per - chronic edit

    mapThis("120 10 0", ActionType.APIC_CHRONIC_REMOVE);

    //name id 1 2 3
    //Temporary bridge  505	505	1	0	0
    //group 20 - PROCEDURES ON TEETH - SURGERY ACTION

    mapThis("505 1 0", ActionType.TEMPORARY_BRIDGE);

    //group 21 - ADHESIVE ABUTMENT (NOT FOR BRIDGE)

    mapThis("520 1 1", ActionType.ABUTMENT_METAL_CERAMIC_ADHESIVE);
    mapThis("520 1 2", ActionType.ABUTMENT_FULL_CAST_ADHESIVE);
    mapThis("520 1 5", ActionType.ABUTMENT_RESIN_BONDED_ADHESIVE);

    //Excavation	610	610	0	0	0

    mapThis("610 0 0", ActionType.CARIES_EXCAVATION);

    //Caries excav.	611	611	0	0	0

    mapThis("611 0 0", ActionType.ALL_CARIES_EXCAVATION);

    //Remove stones	650	650	1	0	0
    //group 31 - REMOVE STONES

    mapThis("650 1 0", ActionType.REMOVE_SUB_GINGEVAL);
    mapThis("650 2 0", ActionType.REMOVE_SUPRA_GINGEVAL);

    //Remove post and core	980	980	1	0	0
    //group 32 - REMOVE POST AND CORE

    mapThis("980 1 0", ActionType.REMOVE_POST_AND_CORE);

    //Remove inlay	980	980	2	0	0
    //group 33 - REMOVE INLAY

    mapThis("980 2 0", ActionType.REMOVE_INLAY);

    //Remove crown	980	980	10	0	0
    //group 34 - REMOVE CROWN

    mapThis("980 10 0", ActionType.REMOVE_CROWN);

    //Remove bridge	980	980	20	0	0
    //group 35 - REMOVE BRIDGE

    mapThis("980 20 0", ActionType.REMOVE_BRIDGE);

    //name	id	1	2	3
    //Root fracture	990	1	0	0
    //group 36 - fractures
    mapThis("990 1 0", ActionType.ROOT_FRACTURE);

    //Crown fracture	990	2	0	0
    mapThis("990 2 0", ActionType.CROWN_FRACTURE);

    //Crown/root fracture	990	3	0	0
    mapThis("990 3 0", ActionType.CROWN_ROOT_FRACTURE);

    //Implant	130	0	0	0
    mapThis("130 0 0", ActionType.IMPLANT);

    //900 5 9 0

    mapThis("900 5 9", ActionType.EXPOSURE_OF_UNERUPTED_TOOTH);

    //300 1 1

    mapThis("300 1 1", ActionType.INLAY_ABUTMENT);

  }

  public static void dump() {

    // Reads sequenceMap without init(), so calling dump before any lookup throws
    // NullPointerException. Each pass prints only an empty line.
    Enumeration e = sequenceMap.elements();
    while (e.hasMoreElements()) {
      ActionType actionType = (ActionType) e.nextElement();
      System.out.println();
    }

  }

}

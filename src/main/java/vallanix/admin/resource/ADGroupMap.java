/*
 * Resolves AD group names to internal group IDs by reading the group attributes from the resource
 * proxy; each attribute's string value lists, separated by commas, the AD names mapped to its
 * group. getMappedIDList inverts those attributes into a name-to-IDs map using parseADGroups. It
 * then collects the IDs for the requested names into an ordered set without duplicates.
 */
package vallanix.admin.resource;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.StringTokenizer;

import solmetra.iserver.IResourceProxy;
import solmetra.typesg.GroupAttrib;

public class ADGroupMap
{
    /**
     * Get group id list that is on group attribute.
     * @param m_ResourceProvider
     * @param lst_removedGroups AD group names to look up
     * @return set of mapped group ids, or null on fail
     */
    public static LinkedHashSet<Integer> getMappedIDList(IResourceProxy m_ResourceProvider, LinkedList<String> lst_removedGroups)
    {
        int nIndx = 0;

        LinkedHashMap<String,LinkedList<Integer>> map = null;

        GroupAttrib attr = new GroupAttrib();

        attr.setGroupID(nIndx);

        LinkedList<GroupAttrib> lstAllGA = null;

        try
        {
            lstAllGA = m_ResourceProvider.getGroupAttrib(attr);
            
            if (lstAllGA!=null)
            {
                // Each AD name becomes a key whose list gathers the IDs of every attribute that
                // names it. Example: attribute 3 with "A,B" and attribute 5 with "B" give A→[3]
                // and B→[3,5].
                map = new LinkedHashMap();
                
                    for (GroupAttrib gattrib : lstAllGA)
                    {
                        LinkedList<String> lstADNames = null;
                        
                        String sList = gattrib.getStringValue();
                        int    id    = gattrib.getGroupID();
                       
                        // Empty values are skipped. A null value throws on isEmpty; that exception
                        // is caught below and the method returns null.
                        if (!sList.isEmpty())
                            lstADNames = parseADGroups(sList);
                         
                        if (lstADNames != null)
                        {
                           for(int n=0; n<lstADNames.size();n++)
                           { 
                                String ss = lstADNames.get(n);
                                LinkedList<Integer> mapGroupIDs = null;
                                
                                if (map.containsKey(ss)==false)
                                {
                                    mapGroupIDs=new LinkedList<Integer>();
                                    mapGroupIDs.add(id);
                                    map.put(ss,mapGroupIDs);
                                } else
                                {
                                    mapGroupIDs = map.get(ss);
                                    mapGroupIDs.add(id);
                                    map.put(ss,mapGroupIDs);
                                }
                            }
                        }
                    }
            }
        }
        catch (RemoteException e)
        {
            System.out.println("(GroupAttrib) DB error");
            e.printStackTrace();
            
            return null;
        }
        catch(Exception e)
        {
            System.out.println("(GroupAttrib)Handling error");
            e.printStackTrace();
            return null;
        }

        // null is returned on any exception, when the proxy returns no list, or when no attribute
        // names any AD group. An empty set means mappings exist but none of the requested names
        // matched.
        if (map == null)
            return null;
                
        ArrayList<String> keys =new ArrayList<String>(map.keySet());
                 
           if (keys.size()==0)
            return null;
           
            LinkedHashSet<Integer> lst_of_Groups = new LinkedHashSet<>();
            
            // Continuing the example, requesting ["B","C"] returns {3,5}: C has no entry, and the
            // set keeps first-seen order while dropping repeated IDs.
            for (int n=0; n<lst_removedGroups.size(); n++)
            {
                String sGroup = lst_removedGroups.get(n);
                
                LinkedList<Integer> lst_include_GroupIDs = map.get(sGroup);
                
                if (lst_include_GroupIDs!=null) //the group name may have no mapping
                {
                    for (Integer nGroupID : lst_include_GroupIDs)
                    {
                        try
                        {
                            lst_of_Groups.add(nGroupID);
                        }
                        catch(Exception e)
                        {
                        }
                    }                
                }
            }
        
        return lst_of_Groups;
    }
    
    private static LinkedList<String> parseADGroups(String sList)
    {
        LinkedList<String> lst = null;

        // Names are not trimmed, so "A, B" yields "A" and " B", and the leading space must then
        // match the requested name exactly. A value made only of commas yields no tokens, and null
        // is returned.
        StringTokenizer stk = new StringTokenizer(sList,",");

        int n = stk.countTokens();

        if (n==0)
            return lst;

        lst = new LinkedList<String>();

        if (n==1)
        {
            String s = stk.nextToken();
            lst.add(s);
        } else
        {
            while(stk.hasMoreTokens())
            {
                String s = stk.nextToken();
                lst.add(s);
            }
        }

        return lst;
    }
}

/*
 * Pairs a Group with its list of GroupPermission entries. getPermission walks that list and
 * returns the first entry whose code matches, or null when nothing matches or the list is null.
 * updateContents copies both references from another CGroup, so the two objects then share one
 * permission list.
 */
package solmetra.types;

import java.io.Serializable;
import java.util.LinkedList;

import solmetra.typesg.Group;
import solmetra.typesg.GroupPermission;

public class CGroup implements Serializable
{
   private Group m_Group;
   private LinkedList<GroupPermission> m_Permissions;

   public CGroup(Group group, LinkedList<GroupPermission> permissions)
   {
      m_Group = group;
      m_Permissions = permissions;
   }

   public Group getGroup()
   {
      return m_Group;
   }

   public LinkedList<GroupPermission> getPermissions()
   {
      return m_Permissions;
   }

   public GroupPermission getPermission(int code)
   {
      GroupPermission grpPermission = null;
      if (m_Permissions != null)
      {
         for(GroupPermission perm : m_Permissions)
         {
            if (perm.getPermissionCode() == code)
            {
               grpPermission = perm;
               break;
            }
         }
      }
      return grpPermission;
   }

   public void updateContents(CGroup cgroup)
   {
      m_Group = cgroup.m_Group;
      m_Permissions = cgroup.m_Permissions;
   }
}

package mellevex.actions;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions a user's lists can hold, narrowed to those the user's rights allow.
 */
public class UserList
{
   private final List<DcAction> m_actions = new ArrayList<>(List.of(new DcForward()));

   /** Keeps the actions whose every required rights letter the rights hold. */
   public void setListUserRights(String rights)
   {
      m_actions.removeIf(a -> !a.getReqRights().chars().allMatch(c -> rights.indexOf(c) >= 0));
   }

   public String[] getActionsNameArray()
   {
      return m_actions.stream().map(DcAction::getName).toArray(String[]::new);
   }

   public String[] getActionsFIDarray()
   {
      return m_actions.stream().map(DcAction::getFID).toArray(String[]::new);
   }

   /** The action of a column id, or null when the list holds none. */
   public DcAction getAction(String fid)
   {
      return m_actions.stream().filter(a -> a.getFID().equals(fid)).findFirst().orElse(null);
   }
}

/*
 * Measures one member's invitation progress in a ledger group. The target counts the member, if
 * listed, plus every other person whose helper entry names them, and successes count those with an
 * invite.
 */
package org.dralara.app;

final class InvitationProgress {
    final int successful, target;
    InvitationProgress(int successful, int target){this.successful=successful;this.target=target;}
    static InvitationProgress forMember(Ledger.Group group,String memberId){
        int target=group.members.containsKey(memberId)?1:0;int successful=group.invites.containsKey(memberId)?1:0;
        for(String friendId:group.helpers.keySet())if(!friendId.equals(memberId)&&memberId.equals(group.helpers.get(friendId))){target++;if(group.invites.containsKey(friendId))successful++;}
        return new InvitationProgress(successful,target);
    }
    /**
     * With the member and one of two helped friends invited, the result is 2 / 3 and a ratio of
     * about 0.667. A target of 0 yields 0 rather than dividing by zero.
     */
    float ratio(){return target==0?0f:successful/(float)target;}
    String value(){return successful+" / "+target;}
}

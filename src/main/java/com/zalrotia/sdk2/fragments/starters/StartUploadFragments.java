/*
 * Static helpers for upload fragments. startFiles puts the self-service files fragment into the
 * given container, reusing one already registered under its tag. The other two helpers build new
 * claims and files fragments.
 */
package com.zalrotia.sdk2.fragments.starters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalrotia.sdk2.fragments.LvgClaimsUploadFragment;
import com.zalrotia.sdk2.fragments.LvgSelfServiceUploadingFilesFragment;
import com.zalrotia.sdk2.fragments.LvgUploadFilesFragment;

public class StartUploadFragments
{
   public static void startFiles(FragmentManager fm, int containerResId)
   {
      Fragment startingFragment;

      // Reusing the fragment found by tag keeps the same instance across repeated calls instead of
      // stacking new ones.
      startingFragment = fm.findFragmentByTag(LvgSelfServiceUploadingFilesFragment.TAG);
      if (startingFragment == null)
         startingFragment = newFilesInstance();

      // The same tag is used for the lookup, so the next startFiles call finds this fragment
      // again.
      fm.beginTransaction().replace(containerResId, startingFragment, LvgSelfServiceUploadingFilesFragment.TAG).commit();
   }

   public static LvgUploadFilesFragment newFilesInstance()
   {
      LvgUploadFilesFragment uploadFilesFragment;
         // Callers get the self-service subtype through the general files-upload type.
         uploadFilesFragment = new LvgSelfServiceUploadingFilesFragment();
      return uploadFilesFragment;
   }

   public static LvgClaimsUploadFragment newClaimsInstance()
   {
      LvgClaimsUploadFragment uploadClaimsFragment;
      uploadClaimsFragment = new LvgClaimsUploadFragment();
      return uploadClaimsFragment;
   }

}

/*
 * Shows a settings screen whose views are looked up once in onCreateView, then wires two taps.
 * Back swaps the navHostFragment container's content for a fresh HomeFragment, and the YouTube
 * login row opens LoginActivity on top.
 */
package fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.cymero.musicplayer.LoginActivity
import com.cymero.musicplayer.R
import com.cymero.musicplayer.fragments.HomeFragment

class SettingsFragment : Fragment() {

    /**
     * These lateinit fields are set only in onCreateView, so reading one before it runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var btnBack: ImageButton
    private lateinit var imgProfileThumb: ImageView
    private lateinit var tvYouTubeName: TextView
    private lateinit var tvLoginStatus: TextView
    private lateinit var tvCurrentLang: TextView
    private lateinit var layoutYoutubeLogin: View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Passing false leaves attaching the inflated view to the fragment manager instead of
        // adding it to the container here.
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        btnBack = view.findViewById(R.id.btnBack)
        imgProfileThumb = view.findViewById(R.id.imgProfileThumb)
        tvYouTubeName = view.findViewById(R.id.tvYouTubeName)
        tvLoginStatus = view.findViewById(R.id.tvLoginStatus)
        tvCurrentLang = view.findViewById(R.id.tvCurrentLang)
        layoutYoutubeLogin = view.findViewById(R.id.layoutYoutubeLogin)

        btnBack.setOnClickListener {
            // Without addToBackStack, this replace is not recorded, so the system back key will
            // not return to this screen.
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.navHostFragment, HomeFragment())
                .commit()
        }

        layoutYoutubeLogin.setOnClickListener {
            val intent = Intent(requireContext(), LoginActivity::class.java)
            startActivity(intent)
        }

        return view
    }
}

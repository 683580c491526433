/*
 * Shows the sign-in form and checks its fields on a click. It then calls the login endpoint in the
 * fragment's lifecycle scope and stores the refresh token, user name and session data in shared
 * preferences. Finally it has MainActivity load the channels and show the player. The keys written
 * here, rtoken and userData, are the ones MainActivity checks at start to skip this screen.
 */
package br.cdn.tv.br.stbnative.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import br.cdn.tv.br.stbnative.MainActivity
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.di.AppModule
import br.cdn.tv.br.stbnative.utils.PrefUtil
import kotlinx.coroutines.launch

// Signs in; on success stores the session and opens the player as the start does
class LoginFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val user = view.findViewById<EditText>(R.id.login_user)
        val password = view.findViewById<EditText>(R.id.login_password)
        val message = view.findViewById<TextView>(R.id.login_message)
        view.findViewById<View>(R.id.login_button).setOnClickListener {
            val name = user.text.toString().trim()
            // Only the user name is trimmed; the password is checked and sent exactly as typed, so
            // spaces in it count.
            if (name.isEmpty() || password.text.isEmpty()) {
                message.setText(R.string.login_empty_fields)
                return@setOnClickListener
            }
            login(name, password.text.toString(), message)
        }
    }

    private fun login(name: String, password: String, message: TextView) {
        val pref = AppModule.provideSharedPreferences(requireContext())
        lifecycleScope.launch {
            val response = AppModule.provideAuthRepository(AppModule.provideAuthApi(pref, requireContext()))
                .login(name, password).data
            // Both success and session data are required; a null response or missing data falls
            // through to the failure message.
            if (response?.success == true && response.data != null) {
                pref.edit().putString("rtoken", response.rtoken).putString("userName", name).apply()
                // Session data is stored before startPlayer runs, so the player finds the token
                // and userData already in preferences.
                PrefUtil.saveObjectToSharedPreferences(pref, "userData", response.data)
                (requireActivity() as MainActivity).startPlayer()
            } else {
                message.setText(R.string.login_failed)
            }
        }
    }
}

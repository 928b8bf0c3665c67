/*
 * Builds the app's navigation graph with Compose Navigation and type-safe serializable routes. It
 * has a logged-out branch (login and forgot password) and a nested graph reached through MainNav,
 * which holds home, search, last audit, the audit itself and its comments, questions and signature
 * screens. Route arguments are read back with toRoute and handed to Koin view models through
 * parametersOf. The start destination is chosen once from the view model's login state, and a
 * collector on its logout stream resets the back stack to Login.
 */
package uk.co.torvibex.genuinedining.presentation

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import androidx.navigation.toRoute
import kotlinx.serialization.Serializable
import io.sentry.compose.SentryModifier.sentryTag
import org.koin.androidx.compose.koinViewModel
import org.koin.core.parameter.parametersOf
import uk.co.torvibex.genuinedining.presentation.audit.Audit
import uk.co.torvibex.genuinedining.presentation.audit.comments.Comments
import uk.co.torvibex.genuinedining.presentation.audit.comments.CommentsViewModel
import uk.co.torvibex.genuinedining.presentation.audit.questions.Questions
import uk.co.torvibex.genuinedining.presentation.audit.questions.QuestionsViewModel
import uk.co.torvibex.genuinedining.presentation.audit.signature.Signature
import uk.co.torvibex.genuinedining.presentation.audit.signature.SignatureViewModel
import uk.co.torvibex.genuinedining.presentation.forgotPassword.ForgotPassword
import uk.co.torvibex.genuinedining.presentation.forgotPassword.ForgotPasswordViewModel
import uk.co.torvibex.genuinedining.presentation.home.Home
import uk.co.torvibex.genuinedining.presentation.lastAudit.LastAudit
import uk.co.torvibex.genuinedining.presentation.lastAudit.LastAuditViewModel
import uk.co.torvibex.genuinedining.presentation.login.Login
import uk.co.torvibex.genuinedining.presentation.search.Search

@Composable
fun MainNavHost(
    navController: NavHostController,
    modifier: Modifier = Modifier,
    model: MainNavHostViewModel = koinViewModel(),
) {
    // remember fixes this choice across recompositions, so a later change in login state does not
    // swap the start destination. Moves between Login and MainNav happen only through the navigate
    // calls below.
    val startDestination = remember { if (model.isLoggedIn()) MainNav else Login }

    // Return to the login screen on logout, unless it is already shown
    LaunchedEffect(LocalLifecycleOwner.current) {
        // The collector runs as long as the lifecycle owner key stays the same, and restarts if
        // that key changes.
        model.userLoggedOut.collect {
            // currentDestination is null before the graph has a destination. In that case, or when
            // Login is already on top, the logout event is ignored.
            navController.currentDestination?.takeIf { !it.hasRoute<Login>() }?.run {
                navController.navigate(Login) {
                    // Popping up to the root graph's id clears every back-stack entry, so Back
                    // cannot return to screens from the signed-in session.
                    popUpTo(navController.graph.id)
                }
            }
        }
    }

    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = Modifier.sentryTag("MainNavHost").then(modifier),
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None }
    ) {
        composable<Login> {
            Login(
                onLoggedIn = {
                    navController.navigate(MainNav) {
                        // After login the stack holds only the main graph, so pressing Back from
                        // Home does not reopen the login screen.
                        popUpTo(navController.graph.id)
                    }
                },
                onForgotPassword = { email ->
                    navController.navigate(ForgotPassword(email))
                }
            )
        }

        composable<ForgotPassword> {
            val model: ForgotPasswordViewModel = koinViewModel {
                // The email carried in the route is passed to the view model as its parameter, so
                // the form can start from what the login screen held.
                parametersOf(it.toRoute<ForgotPassword>().email)
            }

            ForgotPassword(
                model = model,
                onNavUp = { navController.navigateUp() },
                onPasswordSet = {
                    navController.navigate(Login) {
                        // Once the password is set, the whole stack is cleared and replaced by
                        // Login, so Back cannot reopen the reset flow.
                        popUpTo(navController.graph.id)
                    }
                }
            )
        }

        // Navigating to MainNav opens this nested graph at its start destination, Home.
        mainGraph(navController)
    }
}

private fun NavGraphBuilder.mainGraph(navController: NavHostController) {
    navigation<MainNav>(
        startDestination = Home
    ) {
        composable<Home> {
            Home(
                onSearch = { navController.navigate(Search) },
                onStartAudit = { venueId, scheduleId ->
                    navController.navigate(LastAudit(venueId, scheduleId))
                }
            )
        }

        composable<Search> {
            Search(
                onBackClick = { navController.navigateUp() },
                onVenueClick = { venueId, scheduleId ->
                    navController.navigate(LastAudit(venueId, scheduleId))
                }
            )
        }

        composable<LastAudit> {
            val args = it.toRoute<LastAudit>()
            // Only venueId goes to this view model. scheduleId stays in args and is forwarded to
            // the Audit route when the audit starts.
            val model: LastAuditViewModel = koinViewModel { parametersOf(args.venueId) }

            LastAudit(
                model = model,
                onNavUp = { navController.navigateUp() },
                onStartAudit = { navController.navigate(Audit(args.venueId, args.scheduleId)) }
            )
        }

        composable<Audit> {
            val args = it.toRoute<Audit>()

            Audit(
                viewModel = koinViewModel { parametersOf(args.venueId, args.scheduleId ?: 0L) },
                onBackClick = { navController.navigateUp() },
                onCommentsClick = { auditId, commentType ->
                    navController.navigate(Comments(auditId, commentType))
                },
                onQuestionGroupClick = { auditId, questionGroupId ->
                    navController.navigate(Questions(auditId, questionGroupId))
                },
                onCompleteClick = { auditId ->
                    navController.navigate(Signature(auditId))
                },
            )
        }

        composable<Comments> {
            val args = it.toRoute<Comments>()
            val model: CommentsViewModel = koinViewModel {
                // Both route values are passed in this order, so the view model's parameter order
                // must match.
                parametersOf(args.auditId, args.commentType)
            }

            Comments(model = model, onNavUp = { navController.navigateUp() })
        }

        composable<Questions> {
            val args = it.toRoute<Questions>()
            val model: QuestionsViewModel = koinViewModel {
                parametersOf(args.auditId, args.questionGroupId)
            }

            Questions(
                model = model,
                onNavUp = { navController.navigateUp() }
            )
        }

        composable<Signature> {
            val model: SignatureViewModel = koinViewModel {
                parametersOf(it.toRoute<Signature>().auditId)
            }

            Signature(
                model,
                onNavUp = { navController.navigateUp() },
                onAuditCommitted = {
                    navController.navigate(Home) {
                        // After a committed audit the root graph's stack is cleared and Home is
                        // pushed, so Back cannot reach the signature or audit screens.
                        popUpTo(navController.graph.id)
                    }
                },
            )
        }
    }
}

/**
 * MainNav carries no arguments. It serves only as the route of the nested graph and as the
 * logged-in start destination.
 */
@Serializable
data object MainNav

/*
 * Binds to the OM SDK at class-load time purely through reflection, so the rest of the code runs
 * whether or not the SDK is bundled. The static initializer looks up the SDK classes, then the
 * enum constants passed as arguments, then the Method handles, and publishes them in public static
 * fields. If any lookup throws an Exception, every field is set back to null and available is
 * false, so callers see either the full set or nothing. Callers go through invokeOmidMethod, which
 * turns missing handles and reflective failures into HttpResult failures instead of exceptions.
 */
package com.elvovia.ad.internal.omid;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdErrorType;
import com.elvovia.ad.internal.exception.OmidEnumException;
import com.elvovia.ad.internal.util.HttpResult;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

public class OmidApi {
    /**
     * Class handles for the SDK types. Several are used later as parameter types in the getMethod
     * lookups, so they must be loaded first.
     */
    @Nullable
    public static Class<?> omidClass;
    @Nullable
    public static Class<?> partnerClass;
    @Nullable
    public static Class<?> verificationScriptResourceClass;
    @Nullable
    public static Class<?> adSessionContextClass;
    @Nullable
    public static Class<?> adSessionConfigurationClass;
    @Nullable
    public static Class<?> adSessionClass;
    @Nullable
    public static Class<?> adEventsClass;
    @Nullable
    public static Class<?> mediaEventsClass;
    @Nullable
    public static Class<?> creativeTypeClass;
    @Nullable
    public static Class<?> impressionTypeClass;
    @Nullable
    public static Class<?> ownerClass;
    @Nullable
    public static Class<?> friendlyObstructionPurposeClass;
    @Nullable
    public static Class<?> playerStateClass;
    @Nullable
    public static Class<?> interactionTypeClass;
    /**
     * Enum constants resolved by name through getEnumValue, ready to pass as arguments to the
     * configuration and media-event methods.
     */
    @Nullable
    public static Object nativeDisplayCreativeType;
    @Nullable
    public static Object videoCreativeType;
    @Nullable
    public static Object onePixelImpressionType;
    @Nullable
    public static Object viewableImpressionType;
    @Nullable
    public static Object otherImpressionType;
    @Nullable
    public static Object noneOwner;
    @Nullable
    public static Object nativeOwner;
    @Nullable
    public static Object videoControlsPurpose;
    @Nullable
    public static Object closeAdPurpose;
    @Nullable
    public static Object notVisiblePurpose;
    @Nullable
    public static Object otherPurpose;
    @Nullable
    public static Object collapsedPlayerState;
    @Nullable
    public static Object expandedPlayerState;
    @Nullable
    public static Object clickInteractionType;
    /**
     * Method handles. Static factories such as activate and createPartner are invoked with a null
     * target; instance methods need the matching SDK object as target.
     */
    @Nullable
    public static Method getVersionMethod;
    @Nullable
    public static Method activateMethod;
    @Nullable
    public static Method createPartnerMethod;
    @Nullable
    public static Method createVerificationScriptResourceWithParametersMethod;
    @Nullable
    public static Method createVerificationScriptResourceWithoutParametersMethod;
    @Nullable
    public static Method createNativeAdSessionContextMethod;
    @Nullable
    public static Method createAdSessionConfigurationMethod;
    @Nullable
    public static Method createAdSessionMethod;
    @Nullable
    public static Method createAdEventsMethod;
    @Nullable
    public static Method createMediaEventsMethod;
    @Nullable
    public static Method registerAdViewMethod;
    @Nullable
    public static Method addFriendlyObstructionMethod;
    @Nullable
    public static Method startSessionMethod;
    @Nullable
    public static Method finishSessionMethod;
    @Nullable
    public static Method loadedMethod;
    @Nullable
    public static Method impressionOccurredMethod;
    @Nullable
    public static Method startMediaMethod;
    @Nullable
    public static Method firstQuartileMethod;
    @Nullable
    public static Method midpointMethod;
    @Nullable
    public static Method thirdQuartileMethod;
    @Nullable
    public static Method completeMethod;
    @Nullable
    public static Method pauseMethod;
    @Nullable
    public static Method resumeMethod;
    @Nullable
    public static Method bufferStartMethod;
    @Nullable
    public static Method bufferFinishMethod;
    @Nullable
    public static Method volumeChangeMethod;
    @Nullable
    public static Method playerStateChangeMethod;
    @Nullable
    public static Method adUserInteractionMethod;

    /**
     * True only when every class, constant and method above was found. It is final, so it is fixed
     * for the process once the class is initialised.
     */
    public final static boolean available;

    static {
        // success is assigned in both the try and the catch, so available is definitely assigned
        // exactly once.
        boolean success;
        // OM SDK のリフレクション用クラスオブジェクトを用意する
        try {
            success = true;
            // Class.forName throws ClassNotFoundException when the SDK is not bundled, which sends
            // control straight to the catch.
            omidClass = Class.forName("com.iab.omid.library.linecorp1.Omid");
            partnerClass = Class.forName("com.iab.omid.library.linecorp1.adsession.Partner");
            verificationScriptResourceClass = Class.forName("com.iab.omid.library.linecorp1.adsession.VerificationScriptResource");
            adSessionContextClass = Class.forName("com.iab.omid.library.linecorp1.adsession.AdSessionContext");
            adSessionConfigurationClass = Class.forName("com.iab.omid.library.linecorp1.adsession.AdSessionConfiguration");
            adSessionClass = Class.forName("com.iab.omid.library.linecorp1.adsession.AdSession");
            adEventsClass = Class.forName("com.iab.omid.library.linecorp1.adsession.AdEvents");
            mediaEventsClass = Class.forName("com.iab.omid.library.linecorp1.adsession.media.MediaEvents");
            creativeTypeClass = Class.forName("com.iab.omid.library.linecorp1.adsession.CreativeType");
            impressionTypeClass = Class.forName("com.iab.omid.library.linecorp1.adsession.ImpressionType");
            ownerClass = Class.forName("com.iab.omid.library.linecorp1.adsession.Owner");
            friendlyObstructionPurposeClass = Class.forName("com.iab.omid.library.linecorp1.adsession.FriendlyObstructionPurpose");
            playerStateClass = Class.forName("com.iab.omid.library.linecorp1.adsession.media.PlayerState");
            interactionTypeClass = Class.forName("com.iab.omid.library.linecorp1.adsession.media.InteractionType");
            // Enum lookups depend on the classes above. A constant name with no match throws and,
            // like any other failure here, marks the whole API unavailable.
            nativeDisplayCreativeType = getEnumValue(creativeTypeClass, "nativeDisplay");
            videoCreativeType = getEnumValue(creativeTypeClass, "video");
            onePixelImpressionType = getEnumValue(impressionTypeClass, "onePixel");
            viewableImpressionType = getEnumValue(impressionTypeClass, "viewable");
            otherImpressionType = getEnumValue(impressionTypeClass, "other");
            noneOwner = getEnumValue(ownerClass, "none");
            nativeOwner = getEnumValue(ownerClass, "native");
            videoControlsPurpose = getEnumValue(friendlyObstructionPurposeClass, "VIDEO_CONTROLS");
            closeAdPurpose = getEnumValue(friendlyObstructionPurposeClass, "CLOSE_AD");
            notVisiblePurpose = getEnumValue(friendlyObstructionPurposeClass, "NOT_VISIBLE");
            otherPurpose = getEnumValue(friendlyObstructionPurposeClass, "OTHER");
            collapsedPlayerState = getEnumValue(playerStateClass, "collapsed");
            expandedPlayerState = getEnumValue(playerStateClass, "expanded");
            clickInteractionType = getEnumValue(interactionTypeClass, "click");


            // Parameter types must match the SDK signatures exactly, including primitive float and
            // boolean; a mismatch throws NoSuchMethodException.
            getVersionMethod = omidClass.getMethod("getVersion");
            activateMethod = omidClass.getMethod("activate", Context.class);
            createPartnerMethod = partnerClass.getMethod("createPartner", String.class, String.class);
            createVerificationScriptResourceWithParametersMethod = verificationScriptResourceClass.getMethod("createVerificationScriptResourceWithParameters", String.class, URL.class, String.class);
            createVerificationScriptResourceWithoutParametersMethod = verificationScriptResourceClass.getMethod("createVerificationScriptResourceWithoutParameters", URL.class);
            createNativeAdSessionContextMethod = adSessionContextClass.getMethod("createNativeAdSessionContext", partnerClass, String.class, List.class, String.class, String.class);
            // ownerClass appears twice, first for the impression owner and then for the media
            // events owner. This matches the order in which createAdSessionConfiguration below
            // passes them.
            createAdSessionConfigurationMethod = adSessionConfigurationClass.getMethod("createAdSessionConfiguration", creativeTypeClass, impressionTypeClass, ownerClass, ownerClass, boolean.class);
            createAdSessionMethod = adSessionClass.getMethod("createAdSession", adSessionConfigurationClass, adSessionContextClass);
            createAdEventsMethod = adEventsClass.getMethod("createAdEvents", adSessionClass);
            createMediaEventsMethod = mediaEventsClass.getMethod("createMediaEvents", adSessionClass);
            registerAdViewMethod = adSessionClass.getMethod("registerAdView", View.class);
            addFriendlyObstructionMethod = adSessionClass.getMethod("addFriendlyObstruction", View.class, friendlyObstructionPurposeClass, String.class);
            startSessionMethod = adSessionClass.getMethod("start");
            finishSessionMethod = adSessionClass.getMethod("finish");
            loadedMethod = adEventsClass.getMethod("loaded");
            impressionOccurredMethod = adEventsClass.getMethod("impressionOccurred");
            startMediaMethod = mediaEventsClass.getMethod("start", float.class, float.class);
            firstQuartileMethod = mediaEventsClass.getMethod("firstQuartile");
            midpointMethod = mediaEventsClass.getMethod("midpoint");
            thirdQuartileMethod = mediaEventsClass.getMethod("thirdQuartile");
            completeMethod = mediaEventsClass.getMethod("complete");
            pauseMethod = mediaEventsClass.getMethod("pause");
            resumeMethod = mediaEventsClass.getMethod("resume");
            bufferStartMethod = mediaEventsClass.getMethod("bufferStart");
            bufferFinishMethod = mediaEventsClass.getMethod("bufferFinish");
            mediaEventsClass.getMethod("skipped");

            volumeChangeMethod = mediaEventsClass.getMethod("volumeChange", float.class);
            playerStateChangeMethod = mediaEventsClass.getMethod("playerStateChange", playerStateClass);
            adUserInteractionMethod = mediaEventsClass.getMethod("adUserInteraction", interactionTypeClass);
        } catch (Exception e) {
            // Partial results from the try are discarded, so no field stays non-null while
            // available is false.
            success = false;
            omidClass = null;
            partnerClass = null;
            verificationScriptResourceClass = null;
            adSessionContextClass = null;
            adSessionConfigurationClass = null;
            adSessionClass = null;
            adEventsClass = null;
            mediaEventsClass = null;
            creativeTypeClass = null;
            impressionTypeClass = null;
            ownerClass = null;
            friendlyObstructionPurposeClass = null;
            playerStateClass = null;
            interactionTypeClass = null;
            nativeDisplayCreativeType = null;
            videoCreativeType = null;
            onePixelImpressionType = null;
            viewableImpressionType = null;
            otherImpressionType = null;
            noneOwner = null;
            nativeOwner = null;
            videoControlsPurpose = null;
            closeAdPurpose = null;
            notVisiblePurpose = null;
            otherPurpose = null;
            collapsedPlayerState = null;
            expandedPlayerState = null;
            clickInteractionType = null;

            getVersionMethod = null;
            activateMethod = null;
            createPartnerMethod = null;
            createVerificationScriptResourceWithParametersMethod = null;
            createVerificationScriptResourceWithoutParametersMethod = null;
            createNativeAdSessionContextMethod = null;
            createAdSessionConfigurationMethod = null;
            createAdSessionMethod = null;
            createAdEventsMethod = null;
            createMediaEventsMethod = null;
            registerAdViewMethod = null;
            addFriendlyObstructionMethod = null;
            startSessionMethod = null;
            finishSessionMethod = null;
            loadedMethod = null;
            impressionOccurredMethod = null;
            startMediaMethod = null;
            firstQuartileMethod = null;
            midpointMethod = null;
            thirdQuartileMethod = null;
            completeMethod = null;
            pauseMethod = null;
            resumeMethod = null;
            bufferStartMethod = null;
            bufferFinishMethod = null;
            volumeChangeMethod = null;
            playerStateChangeMethod = null;
            adUserInteractionMethod = null;
        }
        available = success;
    }

    @NonNull
    public static Object getEnumValue(@NonNull Class<?> classObject, @NonNull String name) throws OmidEnumException{
        Object[] constants = classObject.getEnumConstants();
        for (Object o : constants) {
            if (o.toString().equals(name)) {
                return o;
            }
        }
        throw new OmidEnumException(AdErrorType.OMID_ENUM_UNKNOWN_VALUE, name);
    }

    @NonNull public static
    HttpResult<?> createAdSessionConfiguration(
            @NonNull Object creativeType, @NonNull Object adType,
            @NonNull Object impressionOwner, @NonNull Object mediaEventsOwner,
            boolean isolate) {
        // This is a static factory, so the target is null, and isolate is autoboxed into the
        // varargs array. On success the result is cast to the configuration class, so the
        // HttpResult holds an SDK configuration object.
        return invokeOmidMethod(createAdSessionConfigurationMethod, adSessionConfigurationClass, null,
                creativeType, adType, impressionOwner, mediaEventsOwner, isolate);
    }

    /**
     * Reflective failures never escape this method. A null method gives OMID_METHOD_NOT_FOUND and
     * a null return class gives OMID_RETURN_TYPE_CLASS_NOT_FOUND; both are null whenever available
     * is false. Anything thrown by invoke or cast becomes OMID_METHOD_INVOCATION_EXCEPTION
     * wrapping the cause.
     */
    @NonNull
    public static <T> HttpResult<T> invokeOmidMethod(
            @Nullable Method method, @Nullable Class<T> classObject,
            @Nullable Object obj, @Nullable Object... args) {
        if (method == null) {
            return HttpResult.failure(new AdError(AdErrorType.OMID_METHOD_NOT_FOUND));
        }
        if (classObject == null) {
            return HttpResult.failure(new AdError(AdErrorType.OMID_RETURN_TYPE_CLASS_NOT_FOUND));
        }
        try {
            // obj is null for static methods. args is passed as the parameter array, so its length
            // must equal the method's parameter count.
            Object result = method.invoke(obj, args);
            // With void.class this succeeds because a void method yields null and Class.cast(null)
            // returns null. A non-null result with a primitive class would throw
            // ClassCastException and be reported as a failure.
            return HttpResult.ok(classObject.cast(result));
        } catch (Exception e) {
            return HttpResult.failure(
                    new AdError(AdErrorType.OMID_METHOD_INVOCATION_EXCEPTION, e));
        }
    }

    /**
     * When the SDK is absent the method handle is null, so this returns a failure instead of
     * throwing.
     */
    @NonNull
    public static HttpResult<Void> addFriendlyObstruction(
            @NonNull Object adSession, @NonNull View obstruction,
            @NonNull Object friendlyObstructionPurpose, @Nullable String description) {
        // description は OM SDK には渡さない
        return invokeOmidMethod(
                OmidApi.addFriendlyObstructionMethod, void.class,
                adSession, obstruction, friendlyObstructionPurpose, null);
    }


}

/*
 * Wraps the Pub/Sub topic and subscription admin clients for one project. The constructor builds
 * both clients, pointing them at a plaintext emulator with no credentials when
 * PUBSUB_EMULATOR_HOST is set. The two lookup methods turn a short name into a full resource name
 * and return null when Pub/Sub reports it missing. shutdown() releases both clients, and the
 * helper is not meant to be used after that call.
 */
package com.dorralin.mlops.common.spooler;

import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.google.api.gax.rpc.ApiException;
import com.google.api.gax.rpc.StatusCode;
import com.google.api.gax.rpc.TransportChannelProvider;
import com.google.cloud.pubsub.v1.SubscriptionAdminClient;
import com.google.cloud.pubsub.v1.SubscriptionAdminSettings;
import com.google.cloud.pubsub.v1.TopicAdminClient;
import com.google.cloud.pubsub.v1.TopicAdminSettings;
import com.google.pubsub.v1.GetSubscriptionRequest;
import com.google.pubsub.v1.GetTopicRequest;
import com.google.pubsub.v1.Subscription;
import com.google.pubsub.v1.SubscriptionName;
import com.google.pubsub.v1.Topic;
import com.google.pubsub.v1.TopicName;
import io.grpc.ManagedChannelBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PubSubHelper {
    private static final Logger logger = LoggerFactory.getLogger(PubSubHelper.class);

    private final String projectId;
    private final TopicAdminClient topicAdminClient;
    private final SubscriptionAdminClient subscriptionAdminClient;
    private int defaultAckDeadline = 10;
    /**
     * Each client is given up to this many seconds to finish, so shutdown() can block for about
     * two minutes in total.
     */
    private static final int DEFAULT_TERMINATION_TIMEOUT_SEC = 60;
    /**
     * host:port of a Pub/Sub emulator, or null. When it is set, every client connects there in
     * plaintext with no credentials.
     */
    static final String EMULATOR_HOST = System.getenv("PUBSUB_EMULATOR_HOST");

    /**
     * Builds a new provider on each call, so the topic and subscription clients each get their own
     * channel. The result is only meaningful when EMULATOR_HOST is non-null.
     */
    static TransportChannelProvider emulatorChannelProvider() {
        return InstantiatingGrpcChannelProvider.newBuilder()
                .setEndpoint(EMULATOR_HOST)
                .setChannelConfigurator(ManagedChannelBuilder::usePlaintext)
                .build();
    }

    public PubSubHelper(String projectId) throws IOException {
        this.projectId = projectId;

        // disable retry on topic creation
        TopicAdminSettings.Builder topicAdminSettingsBuilder = TopicAdminSettings.newBuilder();
        // Only the createTopic call is limited to a single attempt, so a failed create is reported
        // at once instead of retried. The current retry settings are read from the same builder,
        // copied, and changed only in max attempts; all other calls keep their default retries.
        topicAdminSettingsBuilder.createTopicSettings().setRetrySettings(
                topicAdminSettingsBuilder.createTopicSettings().getRetrySettings().toBuilder()
                        .setMaxAttempts(1)
                        .build());
        SubscriptionAdminSettings.Builder subscriptionAdminSettingsBuilder = SubscriptionAdminSettings.newBuilder();
        // With no emulator host, both builders keep their default endpoint and credentials.
        if (EMULATOR_HOST != null) {
            topicAdminSettingsBuilder.setTransportChannelProvider(emulatorChannelProvider())
                    .setCredentialsProvider(NoCredentialsProvider.create());
            subscriptionAdminSettingsBuilder.setTransportChannelProvider(emulatorChannelProvider())
                    .setCredentialsProvider(NoCredentialsProvider.create());
        }
        topicAdminClient = TopicAdminClient.create(topicAdminSettingsBuilder.build());

        subscriptionAdminClient = SubscriptionAdminClient.create(subscriptionAdminSettingsBuilder.build());
    }

    public Topic getTopic(String topicName) {
        try {
            GetTopicRequest request = GetTopicRequest.newBuilder()
                    .setTopic(TopicName.ofProjectTopicName(projectId, topicName).toString())
                    .build();
            return topicAdminClient.getTopic(request);
        } catch (ApiException aex) {
            // NOT_FOUND becomes null so callers can tell a missing topic from a real failure. Any
            // other ApiException is rethrown unchanged.
            if (aex.getStatusCode().getCode() == StatusCode.Code.NOT_FOUND) {
                return null;
            } else {
                throw aex;
            }
        }
    }

    public Subscription getSubscription(String subscriptionName) {
        try {
            GetSubscriptionRequest request = GetSubscriptionRequest.newBuilder()
                    .setSubscription(SubscriptionName.of(projectId, subscriptionName).toString())
                    .build();
            return subscriptionAdminClient.getSubscription(request);
        } catch (ApiException aex) {
            // This uses the same rule as getTopic: a missing subscription gives null, and every
            // other API error propagates.
            if (aex.getStatusCode().getCode() == StatusCode.Code.NOT_FOUND) {
                return null;
            } else {
                throw aex;
            }
        }
    }

    /**
     * This value is only stored and returned here; nothing in this class reads it. It starts at
     * 10.
     */
    public int getDefaultAckDeadline() {
        return defaultAckDeadline;
    }

    public void setDefaultAckDeadline(int defaultAckDeadline) {
        this.defaultAckDeadline = defaultAckDeadline;
    }

    /**
     * The graceful shutdown and bounded wait come first. The finally block then always forces
     * shutdownNow, whether the wait finished, timed out, or was interrupted.
     */
    private void shutdownTopicAdmin() {
        try {
            topicAdminClient.shutdown();
            topicAdminClient.awaitTermination(DEFAULT_TERMINATION_TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.warn("Failed to shutdown topic admin client");
        } finally {
            topicAdminClient.shutdownNow();
        }
    }

    private void shutdownSubscriptionAdmin() {
        try {
            subscriptionAdminClient.shutdown();
            subscriptionAdminClient.awaitTermination(DEFAULT_TERMINATION_TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.warn("Failed to shutdown subscription admin client");
        } finally {
            subscriptionAdminClient.shutdownNow();
        }
    }

    /**
     * The topic client is closed before the subscription client. The second shutdown still runs
     * even if the first one's wait is interrupted.
     */
    public void shutdown() {
        shutdownTopicAdmin();
        shutdownSubscriptionAdmin();
    }
}
